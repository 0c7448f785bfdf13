package com.sap.datafederator.analyzer;

/**
 * Unique identifier of a column, within a query.
 */
public interface ColumnID {
	/**
	 * Identity is the pair of alias and column name, which is how metadata columns are matched to
	 * columns in the expression.
	 */
	public String getTableAlias();
	public String getColumnName();
}
