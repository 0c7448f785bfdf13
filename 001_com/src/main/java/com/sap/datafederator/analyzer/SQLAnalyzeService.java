package com.sap.datafederator.analyzer;

import com.sap.datafederator.analyzer.tree.Formula;
import com.sap.datafederator.analyzer.tree.Type;

/**
 * The SQLAnalyze service is used for getting metadata on an SQL expression
 */
public interface SQLAnalyzeService {
	/**
	 * Gets the placeholder for an expression, where every argument is optional.
	 * This means that it can be NULL.
	 * It is returned by parsing an SQL expression.
	 * 
	 * @param expression
	 * @return metadata of the placeholder of the parsed expression
	 * 
	 * @throws SQLAnalyzeException
	 */
	public ExpressionMetaData getMetaDataPlaceHolder(String expression) throws SQLAnalyzeException;

	/**
	 * Gets the return type of a complete SQL expression
	 * The metadata passed in argument must refer to an expression compatible with the parsed one:
	 * every column specified in the SQL expression must be present in the metadata expression, but
	 * the metadata expression can contains additional columns.
	 * The different columns are associated by the ColumnID.
	 * The metadata ColumnType must be the return type or a type convertible to the return type, or NULL,
	 * in which case the default data type are used.
	 * The method return the result of the analysis.
	 * 
	 * @param expression
	 * @param metaData
	 * @return the result of an analysis of the expression
	 * @throws SQLAnalyzeException
	 */
	public Type getReturnType(String expression, ExpressionMetaData metaData)
			throws SQLAnalyzeException;

	/**
	 * Analyzes an SQL expression, which must be sql-92 compliant and fully qualified.
	 * The metadata passed in argument must refer to an expression compatible with the parsed one:
	 * every column specified in the SQL expression must be present in the metadata expression, but
	 * the metadata expression can contains additional columns.
	 * The different columns are associated by the ColumnID.
	 * The metadata ColumnType must be the return type or a type convertible to the return type, or NULL,
	 * in which case the default data type are used.
	 * The method return the result of the analysis.
	 * 
	 * @param expression
	 * @param metaData
	 * @return the result of an analysis of the expression
	 * @throws SQLAnalyzeException
	 */
	public Formula analyze(String expression, ExpressionMetaData metaData)
					throws SQLAnalyzeException;

	/**
	 * Validate an SQL expression against given dataType, which must be ISO SQL-92, and fully qualified,
	 * the expression is associated to the type returned by one of the operations.
	 * The metadata passed in argument must refer to an expression compatible with the parsed one:
	 * every column specified in the SQL expression must be present in the metadata expression, but
	 * the metadata expression can contains additional columns.
	 * The different columns are associated by the ColumnID.
	 * The metadata ColumnType must be the return type or a type convertible to the return type, or NULL,
	 * in which case the default data type are used.
	 * 
	 * @param expression
	 * @param metaData
	 * @param inputType a dataType compatible with the expression
	 * @throws SQLAnalyzeException
	 */
	public boolean validateExpressionDataType(String expression, ExpressionMetaData metaData, int inputType)
					throws SQLAnalyzeException;

	/**
	 * Says if from a type a conversion to another type is supported
	 * 
	 * @param from type to convert
	 * @param to final conversion type
	 * 
	 * @return true if you can convert from type to final conversion or false otherwise
	 * 
	 * @throws SQLAnalyzeException
	 */
	public boolean isConvertable(int from, int to) throws SQLAnalyzeException;

	/**
	 * Notifies if the expression contains an aggregated function.
	 * 
	 * @param expression SQL expression
	 * @return true if expression contains an aggregated function or false otrherwise
	 * 
	 * @throws SQLAnalyzeException
	 */
	public boolean containsAggregation(String expression) throws SQLAnalyzeException ;
}
