package com.torvevia.datafederator.server.metadata;

/**
 * Returns all the columns of a table
 * 
 */
public interface ColumnIterator extends MetaDataIterator {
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
	 * Gets the column name
	 * 
	 * @return the column name
	 */
	String getColumnName();

	/**
	 * Gets the data type of the column
	 * 
	 * @return the data type of the column
	 */
	DataType getDataType();

	/**
	 * Tells if the column allows null values
	 * 
	 * @return true if the column allows null values, false otherwise
	 */
	boolean isNullable();

	/**
	 * Gets the size of the type
	 * 
	 * @return the size of the type
	 */
	int getSize();

	/**
	 * Gets the scale of the type
	 * 
	 * @return the scale of the type
	 */
	int getScale();

	/**
	 * Gets the index of the column in the table
	 * 
	 * @return the index of the column in the table
	 */
	int getOrdinalPosition();

	/**
	 * Gets the description
	 * 
	 * @return the description
	 */
	String getDescription();

	/**
	 * Get the capabilities indicating if parameters are required for this
	 * column.
	 * 
	 * @return the capabilities for parameters.
	 */
	public InputStatus getInputStatus();

	/**
	 * The source accessors give names and type facts as the underlying source reports them, which
	 * may differ from the catalog-level names above.
	 */
	String getSourceCatalogName();

	String getSourceSchemaName();

	String getSourceTableName();

	String getSourceColumnName();

	/**
	 * The method name is spelled as declared; implementations and callers must use this exact
	 * spelling.
	 */
	String getSouceColumnTypeName();

	int getSourceColumnSize();

	int getSourceColumnScale();

	/**
	 * Holds the source's numeric type code, separate from the DataType returned by getDataType.
	 */
	int getSourceColumnType();

}
