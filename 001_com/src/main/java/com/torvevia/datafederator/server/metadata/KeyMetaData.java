package com.torvevia.datafederator.server.metadata;

/**
 * Describes a key
 * 
 */
public interface KeyMetaData {

	/**
	 * Gets the key name
	 * 
	 * @return the key name
	 */
	String getName();

	/**
	 * Gets the table
	 * 
	 * @return the table
	 */
	TableMetaData getTable();

	/**
	 * true for the primary key
	 * 
	 * @return true for the primary key
	 */
	boolean isPrimary();

	/**
	 * Gets the list of columns
	 * 
	 * @return the list of columns
	 * @throws MetaDataException
	 *             in case of any error
	 */
	ColumnID[] getColumnIDs() throws MetaDataException;

}
