package com.sap.datafederator.analyzer;

/**
 * Metadata of a column, associated to an Expression
 */
public interface ColumnMetaData {
	/**
	 * Gets the associated column identifier
	 */
	public ColumnID getId();

	/**
	 * Sets the type which has to be convertible to the expression
	 */
	public void setType(int type);

	/**
	 * Gets the result type of the column
	 */
	public int getType();
}
