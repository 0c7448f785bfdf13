package com.torvevia.datafederator.server.metadata;

/**
 * Iterates over key meta data
 * 
 */
public interface KeyIterator extends MetaDataIterator
{

	/**
	 * Gets the catalog name
	 * 
	 * @return the catalog name
	 */
	String getCatalogName();

	/**
	 * Gets the schema name
	 * 
	 * @return the schema name
	 */
	String getSchemaName();

	/**
	 * Gets the table name
	 * 
	 * @return the table name
	 */
	String getTableName();

	/**
	 * Gets the key name
	 * 
	 * @return the key name
	 */
	String getKeyName();

	/**
	 * Gets the column name
	 * 
	 * @return the column name
	 */
	String getColumnName();

	/**
	 * Gets the column sequence
	 * 
	 * @return the column sequence
	 */
	int getKeySequence();

	/**
	 * Gets the primary flag
	 * 
	 * @return the primary flag
	 */
	boolean isPrimary();

}
