/*
 * Declares a forward-only iterator over a table's foreign keys. next moves to a key, and the
 * getters then describe that key, the key it references and their columns.
 */
package com.torvevia.datafederator.spi.wrapper;

public interface ForeignKeys {

	public boolean next() throws WrapperException;

	public String getForeignKeyName() throws WrapperException;

	public String getReferencedKeyName() throws WrapperException;

	public String getReferencedKeyCatalogName() throws WrapperException;

	public String getReferencedKeySchemaName() throws WrapperException;

	public String getReferencedKeyTableName() throws WrapperException;

	public int getColumnCount() throws WrapperException;

	/**
	 * Both column getters take the same index, so one index names a foreign key column and the
	 * matching referenced column.
	 */
	public String getForeignKeyColumnName(int index) throws WrapperException;

	public String getReferencedKeyColumnName(int index) throws WrapperException;

	/**
	* Closes the foreign key metadata iterator and releases any resource associated with the iterator.
	*/
	public void close();
}
