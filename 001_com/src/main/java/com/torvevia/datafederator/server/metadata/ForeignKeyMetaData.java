package com.torvevia.datafederator.server.metadata;

/**
 * Gets a foreign key meta data object
 * 
 */
public interface ForeignKeyMetaData
{

	/**
	 * Gets the foreign key name
	 * 
	 * @return the foreign key name
	 */
	String getName();

	/**
	 * Gets an array of columns id part of the foreign key
	 * 
	 * @return an array of columns id part of the foreign key
	 * @throws MetaDataException
	 *             in case of any error
	 */
	ColumnID[] getColumnIDs() throws MetaDataException;

	/**
	 * Gets the table this foreign key is part of
	 * 
	 * @return the table this foreign key is part of
	 */
	TableMetaData getTable();

	/**
	 * Gets the name of the reference table for this foreign key.
	 * 
	 * @return the name of the reference table for this foreign key
	 */
	String getReferenceTableName();

	/**
	 * Gets the name of the reference schema for this foreign key.
	 * 
	 * @return the name of the reference schema for this foreign key
	 */
	String getReferenceSchemaName();

	/**
	 * Gets the name of the reference primary key for this foreign key.
	 * 
	 * @return the name of the reference primary key for this foreign key
	 */
	String getReferenceKeyName();

	/**
	 * Gets the ID of the columns referenced by this foreign key
	 * 
	 * @return the ID of the columns referenced by this foreign key
	 */
	ColumnID[] getReferencedColumnIDs();

	/**
	 * Redeclared so implementations are expected to give a readable description of the key.
	 */
	String toString();

}
