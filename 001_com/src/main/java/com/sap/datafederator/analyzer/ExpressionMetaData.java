package com.sap.datafederator.analyzer;

/**
 * Metadata of an Expression
 * 
 */
public interface ExpressionMetaData {
	/**
	 * Gets an iterator over the metadata of all input columns of the expression
	 */
	public Iterable<ColumnMetaData> getColumnMetaDataIterator();
}
