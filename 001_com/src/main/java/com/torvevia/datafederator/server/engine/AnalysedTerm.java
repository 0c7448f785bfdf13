package com.torvevia.datafederator.server.engine;

import java.util.List;

/**
 * An object representing an analysed QueryTerm.
 */
public interface AnalysedTerm extends QueryNode {

	/**
	 * Condition of the WHERE clause of this term.
	 */
	public Condition getCondition();
	/**
	 * Indices run from 0 to getFromClauseTermsCount() minus 1.
	 */
	public QueryNode getFromClauseNode( int nodeIndex );

	public int getFromClauseTermsCount();

	/**
	 * Indices run from 0 to getSelectClauseTermsCount() minus 1.
	 */
	public ProjectNode getSelectClauseTerm( int termIndex );

	public int getSelectClauseTermsCount();

	public void addFromClauseNode( QueryNode clauseNode );

	/**
	 * Replaces the FROM node at termIndex while keeping its position.
	 */
	public void replaceFromClauseTerm( int termIndex, QueryNode newTerm );

	public boolean hasDistinctClause();


	/**
	 * Get having clause
	 * @return Having clause of the query
	 */
	public Condition getHavingClause();

	
	/**
	 * Get attributs (only Attributs not aggregates) in the group by expression in 
	 * the same order as in groups by clause (0.. getGroupByAttributeCount-1)
	 * @return group by attributs count; 0 if group by clause does not exist
	 */
	public int getGroupByAttributesCount();
    
    
    /**
     * Get attributs (only Attributs not aggregates) at position specified in the 
     * group by expression. getGroupByAttribute(0) is the first group by attribute
     * etc
     * @param pos index the attribut to get starting from 0 to (group by 
     *            attribut count - 1 )
     * @return Attribut in group by clause in same order as in the expression.
     */
    public Variable getGroupByVariable( int pos );
	

	/**
	 * Condition and parameters that bind this term to values supplied from outside it.
	 */
	public Condition getBindingFunctions();
	public List getBindingParameters();

	/**
	 * Determines if the inner query result columns propagate their aliases
	 * to this one.
	 * Example if propagate is true then 
	 * 	SELECT QC1 as QC2 FROM QL.A
	 * outputs col named "QC1"
	 * @param propagate 
	 */
	public void setPropagateInnerAlias( boolean propagate );

	/**
	 * Gets the current "propagate inner alias" setting
	 * Default is false: expose alias "qc1" rather than "QC2"
	 * @return True if inner alias are used for outer results
	 */
	public boolean getPropagateInnerAlias();
	
}
