package com.torvevia.datafederator.server.engine;

/**
 * A class representing the result of analysing a SQLQuery object (replace the result of the parsing phase).
 * The resulted query tree has several characteristics:
 * <ul>
 *   <li>All return nodes aliases are set (so that query.getReturnsNodeCount() == query.getReturnsNodeAliasCount()).</ul>
 *   <li>Query InputLanguage is set to the characteristics of the underlying database.</ul>
 *   <li>All predicate are simple predicate.</ul>
 *   <li>Any SetClauses (Clause with null QueryTerm / ClauseNodeCount greater than 1)</ul>
 * </ul>
 * 
 */
public interface AnalysedSQLQuery extends Query {

    /**
     * Per the class comment, every return node has an alias after analysis.
     */
    QueryNodeMetadata getMetaData();
	
	/**
	 * Root of the analysed operation tree; setOperationsTree replaces it.
	 */
	QueryNode	getOperationsTree		();

	/**
     * Return the term in the order by clause of the query
     * @param pos indice in the order by clause
     * @return the term in the order by clause
     */
    public OrderByTerm getOrderByTerm( int pos );


	/**
	 * Valid positions for getOrderByTerm run from 0 to this count minus 1.
	 */
	int		getOrderByTermsCount	();

	void addReferencedQueryTable( QueryTable table );
	
	/**
	 * Number of parameters the analysed query expects.
	 */
	int getNumberOfParameters();
    
    public String toString();

    public void setOperationsTree(QueryNode node);

}
