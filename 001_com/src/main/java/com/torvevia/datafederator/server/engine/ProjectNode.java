package com.torvevia.datafederator.server.engine;

/**
 * Project node.
 *
 *  
 */
public interface ProjectNode {
	/**
	 * Get the list of variables.
	 * @return the list of variables
	 */
	public VariableNodeList getVariables();
	
	/**
	 * Test if simple variable.
	 * @return <code>true</code> if the value is given by simple variables.
	 */
    public boolean isSimpleVariable();
    /**
     * Test if aggregates.
     * @return <code>true</code> if the value consists of aggregates
     */
    public boolean containsAggregates();
    /**
     * Test if analytic functions.
     * @return <code>true</code> if the value contains analytic functions
     */
    public boolean containsAnalyticFunctions();
    /**
     * Test if constant.
     * @return <code>true</code> if the value is constant.
     */
    public boolean isConstant();
    /**
     * Test if binding parameter.
     * @return <code>true</code> if the value is a binding parameter.
     */
    public boolean isBindingParameter();
    
    /**
     * Get the expression.
     * @return the expression
     */
    public AnalysedExpressionNode getExpression();
    
    /**
     * Releases what the node holds; call it once the node is no longer used.
     */
    public void close();
}
