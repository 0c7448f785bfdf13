package com.torvevia.datafederator.spi.wrapper;

/**
 * A query that can be executed by a wrapper.
 *
 * A query is of one two kinds:
 *
 * <ol>
 * <li> operator tree queries. In this case the method getPartialOpTreeQuery()
 * must return a string containing a serialization of the operator tree of the
 * query.
 * <li> SQL query. In this case the methods {@link #isSimple} and
 * {@link #toUnionQuery} must return <code>true</code> and a valid
 * {@link QueryDecomposition} respectively.
 * </ol>
 * To generate SQL from an operator tree query, the method
 * {@link #getSQLString()} must be called (it is therefore possible for any
 * query to be executed using its SQL representation).
 *
 * When creating a wrapper, it is generally wanted to benefit from as many
 * operations as possible, while limiting the effort (as there is always some
 * effort for supporting an operation, and the goal is not to write a wrapper
 * that supports everything but the `obvious' operations one can want from a
 * database). The wrapper can express which operations it supports by deriving
 * the class {@link com.torvevia.datafederator.spi.wrapper.Factory} and
 * implementing the functions that return the operator capabilities of the
 * wrapper.
 *
 * It is generally wanted to support more operations that those `obviously'
 * supported by the source itself. For example, querying a file via a wrapper
 * is _slower_ than directly accessing the queries from direct access
 * driver. Another example of that is folder- or XML-based wrappers. Such
 * wrappers also have to satisfy the restriction that not all queries supported
 * by the server are necessarily supported by the source itself.
 *
 * <b>Example</b>: consider a wrapper for flat files in a folder. For
 * obvious reasons, the wrapper will probably support only relations expressed
 * as a colon-separated set of parameters for the location of the folder
 * holding the flat files. This is how relations are then named in the
 * datasource model.
 *
 * The obvious way to access the flat file would be to send a (possibly) open
 * HTTP connection that sends the paramters of the requested file, in order to
 * retrieve the data contained in the file.  The `PROJECT' operator then simply
 * sets the set of columns to read from the file, and the `SELECT' operator
 * performs predicate filtering before sending the data back. This, however,
 * does not benefit from the server's ability to associate multiple
 * databases. Generally, such a wrapper performs the SELECT operation itself in
 * order to execute it faster.
 *
 * Building queries from operator trees is more complicated than obtaining an
 * SQL string, but to exemplify it, one can imagine a wrapper for this represents
 * commands as a tree of command objects. In this case, the methods
 * `getPartialOpTreeQuery()' will write to a stream a representation of the tree
 * of operators obtained by applying the `ExpressionTreeVisitor' to the
 * root of the tree.
 */
public interface WrapperQuery
{
	/**
	 * Returns a cross database of this query, that is,
	 * a set of sub-queries of the form SELECT .. FROM .. WHERE ..
	 * whose results can be concatenated to obtain the result of this query.
	 *
	 * If a wrapper does not wish to handle the query in an SQL fashion,
	 * or if the decomposition of the query into smaller project-select-join queries
	 * is too complicated, this method can throw an <code>UnsupportedUnionQueryException</code>.
	 *
	 * @throws InvalidUnionQueryException this query cannot be expressed as a UnionQuery
	 */
	WrapperUnionQuery toUnionQuery() throws InvalidUnionQueryException;

	/**
	 * Indicates if this query is simple.
	 *
	 * Wrappers that do support relations with bind variables will receive
	 * only queries that are simple.
	 *
	 * Simple queries can be decomposed into a query string and a set of externally
	 * bound parameter values.
	 * Simple queries can be detected by traversing the query expression:
	 * When an expression containing a relation bind variable is traversed, the
	 * query cannot be treated as simple unless it occurs in one of the
	 * following syntenic constructs:
	 * <dl>
	 *  <dt> case-expression <dd>
	 *    all values involved in the case expression must be relation bind variables
	 *    including the default value if any
	 *  <dt> lookup expression <dd>
	 *    all values involved in the lookup expression must be relation bind variables
	 *    including the default value if any
	 *  <dt> comparison predicate <dd>
	 *    either both expressions involved in the predicate are relation bind
	 *    variables or one is a non-nullable non-query bind variable and the
	 *    other is a relation bind variable
	 *  <dt> LIKE predicate <dd>
	 *   both the input expression and the pattern must be relation bind variables
	 *  <dt> IN list predicate <dd>
	 *   all expressions (input, in-values) must be relation bind variables
	 * </dl>
	 *
	 * For example the query
	 *
	 * SELECT c FROM table WHERE ( c = rbv1 OR ((c LIKE rbv2) AND (NOT (c IN (rbv3,rbv4)))) )
	 * ^^^^^^^^ does not contain relation bind variables
	 *          ^ does not contain relation bind variables
	 *                          ^^^^ is one of the exact forms described above
	 *                                      ^^^^ is one of the exact forms described above
	 *                                                   ^^^^ is one of the exact forms described above
	 * is simple.
	 *
	 * The same query changed to
	 *
	 * SELECT c FROM table WHERE ( c = rbv1 OR ((c LIKE rbv2 +3) AND (NOT (c IN (rbv3,rbv4)))) )
	 *                                                       ^^ not of a previously described form
	 *                                  ^^^^^^^^^^^^^^^^^^^^^ this expression must also be analyzed
	 * is not simple.
	 */
	boolean isSimple();

	/**
	 * Returns a string containing a serialization of the operator-tree query, or
	 * <code>null</code> if it is not such a query.
	 */
	String getPartialOpTreeQuery();

	/**
	 * Returns the SQL string corresponding to this query. This is only possible
	 * if this query is not for unnamed relations. The SQL string must be
	 * retrieved from a buffered copy of a cached query as building such queries
	 * is very costly.

	 * Note: the returned string is precisely the query associated with this
	 * object -- bind variable will not be pushed to simpler forms.
	 *
	 * When pushing an SQL query, a call to this function must be obtained so that
	 * the returned string can be sent to the datasource. 
	 *
	 * If this string can contain bind variables, one must make sure the right
	 * datasource-specific `getSQLString()' function is used instead in order to
	 * obtain the correct bound parameters.
	 *
	 * @throws IllegalArgumentException If this query is not over named relations. (?)
	 */
	String getSQLString();

	/**
	 * Returns the SQL string corresponding to this query. The value of the
	 * relation bind variables is used to bind variables used in the query.
	 *
	 * This version of getSQLString() replaces the query's relation bind variables
	 * and all other bind variables that can be bound (see Bind Variable
	 * Propagation for details) with their corresponding values if present
	 * in the <code>paramset</code> argument.
	 *
	 * If there remains some untreated bind variables after this function 
	 * has returned, they must be bound by querying the QueryExecutor.
	 *
	 * When pushing an SQL query, a call to this function must be obtained so that
	 * the returned string can be sent to the datasource. This prepared data can
	 * benefit from datasource-specific caching stratgies is necessary.
	 *
	 * If this string can BE INCOMPLETE (contain bind variables), one must make sure the
	 * right datasource-specific `executeQuery()' function is used instead in order
	 * to obtain the correct bound parameters.
	 *
	 * @throws IllegalArgumentException If this query is not over named relations. (?)
	 */
	String getSQLString(WrapperQueryParameterSet paramset);

		/**
		 * Returns the type identifiers of the result columns of this query.
		 * The type identifiers are constants belonging to the set of constant defined
		 * in the <code>java.sql.Types</code> class. Only the following types can be returned:
		 * <ul>
		 * <li> <code>Types.BIGINT</code> 
		 * <li> <code>Types.INTEGER</code>
		 * <li> <code>Types.DOUBLE</code>
		 * <li> <code>Types.DECIMAL</code>
		 * <li> <code>Types.DATE</code>
		 * <li> <code>Types.TIME</code>
		 * <li> <code>Types.TIMESTAMP</code>
		 * <li> <code>Types.NUMERIC</code>
		 * <li> <code>Types.CHAR</code>
		 * <li> <code>Types.VARCHAR</code>
		 * <li> <code>Types.LONGVARCHAR</code>
		 * <li> <code>Types.CLOB</code>
		 * <li> <code>Types.BLOB</code>
		 * <li> <code>Types.BIT</code> 
		 * <li> <code>WrapperTypes.BINARY</code>
		 * </ul>
		 * Using the WrapperTypes.BINARY value is advised instead of Types.VARBINARY or
		 * Types.LONGVARBINARY.
		 */
		int[] getExpectedResultTypes();

	/**
	 * Returns the expected sizes of the result columns of this query. The size
	 * returned is only meaningful for character or binary types. For other types, the
	 * value returned is 0;
	 *
	 * For character and binary types, the values returned must be as follows:
	 * - if the size is not known, a value indicating an unknown size must be returned.
	 * - if the size exceeds 2048 bytes, a value indicating the maximum size must be returned.
	 * - in all other cases, the size of the maximum number of character or bytes accepted
	 *   for the column must be returned.
	 * <p>
	 * <b>Note:</b> The legitimate value for the size of a character or binary column is
	 * at most 2048.
	 */
	int[] getExpectedResultSizes();

	/**
	 * Returns a string representation for this query object, something that is
	 * more or less understandable by the user. This is generally
	 * only used for debugging purposes.
	 */
	String toString();
}


// Local Variables:
// mode: java
// tab-width: 4
// End:
