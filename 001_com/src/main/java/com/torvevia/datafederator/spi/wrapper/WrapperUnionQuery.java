package com.torvevia.datafederator.spi.wrapper;

/**
 * A set of SQL as parts of the query to execute.
 * A union query is a cross database of a WrampoerQuery expression, that is a set of
 * project-select-join parts belonging to a given query.
 * Note that by defaults, to be valid, these structures always has to return
 * the same number of columns in their select clause in order to produce a final
 * set being the union of all subqueries returned relations.
 *
 */

public interface WrapperUnionQuery
{

	/**
	 * Takes no index, unlike getSelectClause, getFromClause and getWhereClause. Their indexes
	 * start at 0 and run up to getUnionCount()-1. Column indexes in WrapperResultSet and
	 * WrapperQueryParameterSet start at 1, so the two conventions must not be mixed.
	 */
	public String getQueryAsSQL();


	/**
	 * Returns the number of `Union' involved in this query.
	 *
	 * The returned number actually contains the number of
	 * clauses involved in the query, that is, the number
	 * of calls to <code>getSelectClause(),
	 * getFromClause() and getWhereClause()</code>.
	 *
	 * @return the number of `Union' involved in this query
	 */
	public int getUnionCount();


	/**
	 * Gets the select clause of the n'th query contained
	 * in the union query.
	 *
	 * Out of a possible `getUnionCount()' UnionPart, allows
	 * the index to range from 0 to `getUnionCount()-1'.
	 * This method should not be called during the execution
	 * of a query, but rather before the real execution of the query.
	 * Otherwise, the engine won't be able to perform a correct
	 * query rewriting.
	 *
	 * @param index Numeric index of the UnionPart to consider
	 *
	 *
	 * @see #getUnionCount
	 *
	 */
	public SelectClause getSelectClause(int index);


	/**
	 * Gets the From structure of the n'th query contained
	 * in the union query.
	 *
	 * Out of a possible `getUnionCount()' UnionPart, allows
	 * the index to range from 0 to `getUnionCount()-1'.
	 * This method should not be called during the execution
	 * of a query, but rather before the real execution of the query.
	 * Otherwise, the engine won't be able to perform a correct
	 * query rewriting.
	 *
	 * @param index Numeric index of the UnionPart to consider
	 *
	 *
	 * @see #getUnionCount
	 *
	 */
	public FromClause getFromClause(int index);


	/**
	 * Gets the Where clause of the n'th query contained
	 * in the union query.
	 *
	 * Out of a possible `getUnionCount()' UnionPart, allows
	 * the index to range from 0 to `getUnionCount()-1'.
	 * This method should not be called during the execution
	 * of a query, but rather before the real execution of the query.
	 * Otherwise, the engine won't be able to perform a correct
	 * query rewriting.
	 *
	 * @param index Numeric index of the UnionPart to consider
	 *
	 *
	 * @see #getUnionCount
	 *
	 */
	public WhereClause getWhereClause(int index);


	/**
	 * Returns a string representation for this query object. This is
	 * generally only used for debugging purposes.
	 *
	 */
	public String toString();
}


// Local Variables:
// mode: java
// tab-width: 4
// End:
