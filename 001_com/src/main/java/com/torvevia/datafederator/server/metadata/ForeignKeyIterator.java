/*
 * Walks foreign key rows: after each next() that returns true, the getters give the referencing
 * and referenced names and the key sequence.
 */
package com.torvevia.datafederator.server.metadata;

/**
 * Iterates over foreign key meta data
 * 
 */
public interface ForeignKeyIterator extends MetaDataIterator
{
	String getFKCatalogName();

	String getFKSchemaName();

	String getFKTableName();

	String getFKColumnName();

	String getPKCatalogName();

	String getPKTableName();

	String getPKSchemaName();

	String getPKColumnName();

	int getKeySequence();

	String getFKName();

	String getPKName();

}
