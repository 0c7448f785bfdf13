package com.torvevia.datafederator.server.metadata;

/**
 * Describes a column
 * 
 */
public interface ColumnMetaData {

	/**
	 * Gets the description
	 * 
	 * @return the description
	 */
	String getDescription();

	/**
	 * Gets the size
	 * 
	 * @return the size
	 */
	int getSize();

	/**
	 * Gets the scale
	 * 
	 * @return the scale
	 */
	int getScale();

	/**
	 * Gets the precision
	 * 
	 * @return the precision
	 */
	int getPrecision();

	/**
	 * Gets the data type
	 * 
	 * @return the data type
	 */
	DataType getDataType();

	/**
	 * Tells if the column is nullable
	 * 
	 * @return true if the column is nullable, false otherwise
	 */
	boolean isNullable();

	/**
	 * Gets the capabilities indicating if parameters are required for this
	 * column.
	 * 
	 * @return the capabilities for parameters.
	 */
	public InputStatus getInputStatus();

	/**
	 * Gets the position of the column
	 * 
	 * @return the position of the column
	 */
	int getOrdinal();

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
	 * Gets the column name
	 * 
	 * @return the column name
	 */
	String getName();

	/**
	 * Redeclared so implementations are expected to give a readable description of the column.
	 */
	String toString();

}
