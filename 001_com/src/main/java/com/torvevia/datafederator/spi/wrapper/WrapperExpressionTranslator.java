package com.torvevia.datafederator.spi.wrapper;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Locale;

/**
 * Interface implemented by the wrapper to translate logical expressions to SQL
 * expressions compatible with the restructured query.
 *
 * A standard implementation of this interface, in the <code>StandardWrapper</code>
* class, uses a characteristics file that specifies the connectivity characteristics
* of the backend.  The characteristics file is used in conjunction with
* a mapping file to provide minimal
* source-code for implementing <code>WrapperExpressionTranslator</code> calculations.
 */
public interface WrapperExpressionTranslator {
    /** The column indexed is used instead of the column name in the <code>orderby</code> clause. */
    public static final int ORDER_BY_OPTION_COLUMN_INDEX     = 1;

    /** The column alias is used in the <code>orderby</code> clause. */
    public static final int ORDER_BY_OPTION_COLUMN_ALIAS     = 0;

    /** The column expression is used instead of the alias in the <code>orderby</code> clause. */
    public static final int ORDER_BY_OPTION_COLUMN_EXPRESSION= 2;
    /**
    * Get the alias that the wrapper uses when it generates a particular table in the generated
    * SQL query.  The table aliases are consecutive integers starting at 1.
    *
    * Each table alias created must correspond to a table instance in the <code>FROM</code> clause
    * of the generated SQL query.  When the <code>FROM</code> clause contains joins in which instances
    * of the same table alias are joined together, the wrapper must ensure that the pair of integers
    * returned by <code>createTableReference</code> then <code>createColumnExpression</code>
    * is sufficient to identify the column in that table.  This can occur, for example, when the
    * restructured query contains joins between relational tables and XML tables flattened into relational
    * form by the wrapper when passing the request to the backend.
    *
    * @param tableIndex The index of the table alias to return.  The indexes are numbered as follows:<br>
    *             &nbsp;&nbsp;&nbsp;&nbsp;> tableIndex > 0  : tables that form the group of the
    *                          original SELECT query (handled in the <code>SELECT</code> fragment)
    *             &nbsp;&nbsp;&nbsp;&nbsp;> tableIndex < 0  : tables that do not form the group
    *                         of the original SELECT query (handled in the <code>UPDATE</code> fragment)
    */
    public String createTableAlias( int tableIndex );

    /**
    * Get the alias that the wrapper uses when it generates a particular column in the generated SQL query.
    * The column aliases are consecutive integers starting at 1 in each table reference.
    * The alias can be used, for example, for a table in an XML document if the column name is longer than
    * the maximum length allowed for a column name on the backend.
    *
    * @param flags A value that specifies which type of column alias to use.  The possible values
    * are specified in the code example below:
    *<ul>
    *    <li> <code>0 == </code> no alias must be used for this column
    *    <li> <code>1 == </code> the standard alias used by the restructurer should be used
    *    <li> <code>2 == </code> the restructurer will not generate an alias (an alias is already declared by a subquery)
    *</ul>
    */
    public String createColumnAlias( int flags );

    /**
    * Build the syntax of a table reference for the <code>FROM</code> clause of a query.
    * This method must not generate the <code>AS</code> keyword, if it is available in the
    * syntax of the backend database.
    *
    * @param tableIndex A value that specifies which table alias to use.  The table indexes are numbered as follows:<br>
    *             &nbsp;&nbsp;&nbsp;&nbsp;> tableIndex > 0  : tables that form the group of the
    *                          original SELECT query (handled in the <code>SELECT</code> fragment)
    *             &nbsp;&nbsp;&nbsp;&nbsp;> tableIndex < 0  : tables that do not form the group
    *                         of the original SELECT query (handled in the <code>UPDATE</code> fragment)
    * @param alias The table alias to use for the generated table reference.
    * @return The fully qualified and quoted table reference to use in the generated query.
    *
    */
    public String createTableReference( int tableIndex, String alias );

    /**
    * Build a column reference.  Called for both column references and projections.
    */
    public String createColumnExpression( int tableIndex, String tableAlias, int columnIndex, String columnAlias );

    /**
    * Generate a boolean literal.  When the backend does not have a boolean type,
    * like Oracle, <code>TRUE</code> and <code>FALSE</code> will be restructured to
    * integer constants.
    *
    * @param value The boolean value to generate
    * @param useBooleanInsteadOfInteger This flag is included because the Oracle wrapper uses
    *         this method both for the restructurer and during the analyze phase.  For Oracle,
    *         the <code>useBooleanInsteadOfInteger</code> flag will have the opposite value from the
    *         one used for <i>QUERY_LANGUAGE_RESTRUCTURER</i> and <i>BRIDGE</i>.
    * @return A <code>String</code> representing the literal in SQL syntax.
    *
    * @exception WrapperException if the value cannot be represented in backend syntax.
    *
    */
    public String booleanToString(boolean value, boolean useBooleanInsteadOfInteger)
        throws WrapperException;

    /**
    * Generate a numeric literal.
    *
    * @param value The numeric value to generate
    * @param treatAsDecimalNumber This flag allows the wrapper to differentiate the overloaded
    *                Java functions.  It is <code>true</code> when the <code>BigDecimal</code>
    *                argument came from a <code>decimal( x, y )</code> logical type.  When the
    *                <code>true</code> is passed, the SQL literal generated must be read as a
    *                numeric literal, which might not be required when <code>false</code> is passed.
    * @return A <code>String</code> representing the literal in SQL syntax.
    *
    * @exception WrapperException if the value cannot be represented in backend syntax.
    */
    public String decimalToString(BigDecimal value, boolean treatAsDecimalNumber)
        throws WrapperException;

    /**
    * Generate a real numeric literal.
    *
    * @param value The real value to generate
    * @param treatAsDecimalNumber This is <code>true</code> when the constant passed to
    *                                   the function is <code>decimal( x, y )</code>.
    * @return A <code>String</code> representing the literal in SQL syntax.
    *
    * @exception WrapperException if the value cannot be represented in backend syntax.
    */
    public String doubleToString(double value, boolean treatAsDecimalNumber)
        throws WrapperException;

    /**
    * Generate an integer literal.
    *
    * @param value The integer value to generate
    * @param treatAsDecimalNumber This is <code>true</code> when the constant passed to
    *                                the function is <code>decimal( x, 0 )</code>.
    * @return A <code>String</code> representing the literal in SQL syntax.
    *
    * @exception WrapperException if the value cannot be represented in backend syntax.
    */
    public String intToString(int value, boolean treatAsDecimalNumber)
        throws WrapperException;

    /**
    * Generate a date literal.
    *
    * @param value The date value to generate
    * @param treatAsExtendedDatetime This is <code>true</code> when the constant passed to
    *                                the function is an <code>xsd:datetime</code>.
    */
    public String dateToString(Date value, boolean treatAsExtendedDatetime)
        throws WrapperException;

    /**
    * Generate a null literal.
    *
    * @return A <code>String</code> representing the literal in SQL syntax.
    */
    public String nullToString();

    /**
    * Generate a string literal.
    *
    * @param value The string value to generate
    * @param returnConstant If the constant is a part of a function whose name ends in
    *                        <code>"Constant"</code>, this is <code>true</code> if the expression can be
    *                        evaluated when a <code>WrapperQuery</code> is prepared (e.g.
    *                        <code>DF_TABLE_SEARCH</code>).  If the function is not a constant, as in
    *                        <code>DF_TABLE_SEARCH_BATCH</code> or if there is no function, then it is <code>false</code>.
    */
    public String stringToString(String value, boolean returnConstant)
        throws WrapperException;

    /**
    * Generate a time literal.
    *
    * @param value The time value to generate
    * @param treatAsExtendedDatetime This is <code>true</code> when the constant passed to
    *                                the function is an <code>xsd:datetime</code>.
    */
    public String timeToString(Time value, boolean treatAsExtendedDatetime)
        throws WrapperException;

    /**
    * Generate a date-time literal.
    *
    * @param value The timestamp value to generate
    * @param treatAsExtendedDatetime This is <code>true</code> when the constant passed to
    *                                the function is an <code>xsd:datetime</code>.
    */
    public String timestampString(Timestamp value, boolean treatAsExtendedDatetime)
        throws WrapperException;

    /**
    * Generate a function.
    *
    * @param uid The unique identifier of the function to generate
    * @param restructurerReturnType This value has been calculated by the restructurer before calling the function.
    *     It indicates the return type used to compute the type of the result expression.
    * @param argumentTypes The types of the arguments of the function
    * @param arguments The arguments of the function
    * @param argumentsMetaData Additional information that specifies the characteristics of the arguments
    *     passed to the function. They are useful if the arguments were part of the restructured query and
    *     therefore not available in the arguments array parameter passed to the function.
    * @param locale The locale for which the function is to be generated.
    */
    public String functionToString( String uid, int restructurerReturnType, int[] argumentTypes,
        String[] arguments, WrapperExpressionMetaData[] argumentsMetaData, Locale locale )
        throws WrapperException;

    /**
    * Generate a function argument in a comparison list of a matching function.
    */
    public String functionArgumentToString( int parameter1, String parameter2,
        WrapperExpressionMetaData parameter3 ) throws WrapperException;


    /**
    * Generate an analytic (window) function.
    *
    * @param uid The unique identifier of the analytic function to generate
    * @param arguments The arguments of the function
    */
    public String analyticToString( String uid, int[] parameter2, int[] parameter3,
                                    int[] parameter4, boolean[] parameter5,
                                    String[] arguments) throws WrapperException;

    /**
    * Generate an aggregate function.
    */
    public String aggregateToString( String parameter1, int parameter2, String parameter3,
        boolean parameter4 ) throws WrapperException;

    /**
    * Generate an arithmetic expression.
    *
    * @param operator a symbol identifying an SQL arithmetic operator
    * @param argTypes an array containing the XQuery types of the operands of the arithmetic expression
    * @param operands an array containing the backend expressions for the operands
    */
    public String arithmeticToString( String parameter1, int[] parameter2, String[] parameter3 )
        throws WrapperException;

    /**
    * Generate a comparison expression.
    *
    * @param operator a symbol identifying an SQL comparison operator
    * @param argTypes an array containing the XQuery types of the operands of the comparison
    * @param operands an array containing the backend expressions for the operands
    * @param argumentsMetaData Additional information that specifies the characteristics of the arguments
    *     passed to the function. They are useful if the arguments were part of the restructured query and
    *     therefore not available in the arguments array parameter passed to the function.
    */
    public String comparisonToString( String parameter1, int[] parameter2, String[] parameter3,
        WrapperExpressionMetaData[] parameter4 ) throws WrapperException;

    /**
    * Generate a logical expression.
    *
    * @param operator a symbol identifying an SQL logical operator
    * @param operands an array containing the backend expressions for the operands
    */
    public String logicalToString( String parameter1, String[] parameter2 )
        throws WrapperException;

    /**
    * Generate an expression on a list of values.
    *
    * @param argTypes an array containing the XQuery types of the operands of the values
    * @param operands an array containing the backend expressions for the operands
    */
    public String inValuesToString( int[] parameter1, String[] parameter2 )
        throws WrapperException;

    /**
    * Generate a non existence expression on a list of values.
    *
    * @param argTypes an array containing the XQuery types of the operands of the values
    * @param operands an array containing the backend expressions for the operands
    */
    public String notInValuesToString( int[] parameter1, String[] parameter2 )
        throws WrapperException;

    /**
    * Generate a LIKE expression.
    *
    * @param operands an array containing the backend expressions for the operands
    * @param argumentsMetaData Additional information that specifies the characteristics of the arguments
    *     passed to the function. They are useful if the arguments were part of the restructured query and
    *     therefore not available in the arguments array parameter passed to the function.
    */
    public String likeToString( String[] parameter1, WrapperExpressionMetaData[] parameter2 )
        throws WrapperException;

    /**
    * Generate a NOT LIKE expression.
    *
    * @param operands an array containing the backend expressions for the operands
    * @param argumentsMetaData Additional information that specifies the characteristics of the arguments
    *     passed to the function. They are useful if the arguments were part of the restructured query and
    *     therefore not available in the arguments array parameter passed to the function.
    */
    public String notLikeToString( String[] parameter1, WrapperExpressionMetaData[] parameter2 )
        throws WrapperException;

    /**
    * Generate a BETWEEN expression.
    *
    * @param argTypes the SQL types of the set and its upper and lower bounds, in order.
    * @param operands an array containing the backend expression for the set and its upper and lower bounds, in order.
    * @param argumentsMetaData Additional information that specifies the characteristics of the arguments
    *     passed to the function. They are useful if the arguments were part of the restructured query and
    *     therefore not available in the arguments array parameter passed to the function.
    */
    public String betweenToString( int[] parameter1, String[] parameter2,
        WrapperExpressionMetaData[] parameter3 ) throws WrapperException;


    /**
    * Generate a NOT BETWEEN expression.
    *
    * @param argTypes the SQL types of the set and its upper and lower bounds, in order.
    * @param operands an array containing the backend expression for the set and its upper and lower bounds, in order.
    * @param argumentsMetaData Additional information that specifies the characteristics of the arguments
    *     passed to the function. They are useful if the arguments were part of the restructured query and
    *     therefore not available in the arguments array parameter passed to the function.
    */
    public String notBetweenToString( int[] parameter1, String[] parameter2,
        WrapperExpressionMetaData[] parameter3 ) throws WrapperException;

    /**
    * Generate an IS NULL expression.
    *
    * @param argType the SQL type of the set.
    * @param operand the backend expression for the operand.
    */
    public String isNullToString( int parameter1, String parameter2 )
        throws WrapperException;

    /**
    * Generate an IS NOT NULL expression.
    *
    * @param argType the SQL type of the set.
    * @param operand The backend expression for the operand.
    */
    public String isNotNullToString( int parameter1, String parameter2 )
        throws WrapperException;

    /**
    * Generate a variable name.
    */
    public String variableToString( int parameter1, String parameter2 );

    /**
    * Generate an SQL parameter.
    */
    public String parameterToString();

    /**
    * Generate a mapped evaluate function.
    */
    public String evaluateToString (int parameter1, String parameter2, WrapperExpressionMetaData metaData);

    /**
    * Generate a function to project a column from an XML fragment (only used if the corresponding option is set to Y in the ini file).
    */
    public String projectToString (int sqlType, String locale, boolean targetReturnTypeResult,
     boolean useTypedValue, int columnIndex);

    /**
     * Indicates if indexes should be used instead of columns in ORDER BY clause
     * 
     * @param Flag (true for using a sequence number, false for not using a sequence number)
     */
    public void setUseIndexInOrderBy(boolean Flag);
    
    /**
    * Indicates what options where set in the ini file to fill the orderby clause.
    */
    public int getOrderByOption(int restructurerDataType);

    /**
    * Build a column reference for an orderby clause when the option is set to Y in the ini file.
    * This column is a local variable (projected into an XML fragment).
    *
    * @param sqlType The SQL type compatible with the wrapper for the column (may be different from the actual type).
    * @param columnName The alias of the actual column.
    */
    public String orderByExpressionToString (int sqlType, String columnName);

    /**
    * Modify the expression of the given column as required for the group by clause.
    * This function is called once for each column that appears in the select and group by clauses.
    *
    * @param sqlType The SQL type compatible with the wrapper for the column (may be different from the actual type).
    * @param columnName The original column expression.
    */
    public String groupByExpressionToString (int sqlType, String columnName);

    /**
     * Builds a column declaration from the SQL type, length and scale, used for example in
     * temporary-table DDL.
     */
    public String getColumnDefinition(String columnName, int sqlType, int sqlLength, int sqlScale);

    /**
     * Gives access to the dialect that builds the SELECT, join, ORDER BY and update fragments.
     */
    public SQLDialect getDialect();

    /**
    * Get the name of the temporary table that the wrapper already used.
    *
    * @param tableCount The number of table names already used.
    */
    public String getTemporaryTableName(int tableCount);

   /**
    * Get the name of the temporary table's column that the wrapper already used.
    *
    * @param columnCount The number of table's column names already used.
    */
    public String getTemporaryColumnName(int columnCount);

}
