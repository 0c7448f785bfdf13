/*
 * Wraps one select-list expression tree, with an optional alias, as a ProjectNode. The variable
 * list is taken from the tree each time the tree is set. The constant, variable, aggregate,
 * analytic and close methods all delegate to the tree. The no-argument constructor leaves the tree
 * null, so setAnalysedExpressionTree must run before any method other than the alias accessors.
 */
package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.engine.AnalysedExpressionNode;
import com.torvevia.datafederator.server.engine.ProjectNode;
import com.torvevia.datafederator.server.engine.VariableNodeList;

public class SelectClauseTerm
implements ProjectNode
{
	private Node expressionTree; // Can contain constants or variables and operators

	private String alias;

	/**
	 * This list is refreshed only by setAnalysedExpressionTree. The cast there requires the tree's
	 * getVariables to return a VariableNodeListImpl, or a ClassCastException is thrown.
	 */
	private VariableNodeListImpl variables;

	public SelectClauseTerm() {}

	public SelectClauseTerm(Node node)
	{
		setAnalysedExpressionTree(node);
	}

	public String getAlias()
	{
		return alias;
	}

	public Node getAnalysedExpressionTree()
	{
		return expressionTree;
	}

	@Override
	public VariableNodeList getVariables()
	{
		return variables;
	}


	@Override
	public boolean isConstant()
	{
		// node type 1: constant
		return (expressionTree.getType() == Node.CONSTANT);
	}

	@Override
	public boolean isBindingParameter()
	{
		// node type 2: variable
		if(expressionTree.getType() != Node.VARIABLE)
			return false;
		// Only a bare variable node whose variable is an entity parameter counts. An expression
		// that wraps such a variable returns false at the check above.
		return expressionTree.getVariable().isEntityParameter();
	}

	@Override
	public boolean isSimpleVariable()
	{
		return expressionTree.isSimpleVariable();
	}

	/**
	 * @return true if the expression tree contains at least one aggregate function
	 */
	@Override
	public boolean containsAggregates()
	{
		return expressionTree.containsAggregates();
	}

	/**
	 * @return true if the expression tree contains at least one analytic function
	 */
	@Override
	public boolean containsAnalyticFunctions()
	{
		return expressionTree.containsAnalyticFunctionCall();
	}

	public void setAlias(String alias)
	{
		this.alias = alias;
	}

	public void setAnalysedExpressionTree(Node newExpressionTree)
	{
		expressionTree = newExpressionTree;
		variables = (VariableNodeListImpl) expressionTree.getVariables();
	}


	@Override
	public final AnalysedExpressionNode getExpression()
	{
		return expressionTree;
	}

	public String toIndentedString(String prefix) {
		StringBuffer sb = new StringBuffer();
		sb.append(expressionTree.toIndentedString(prefix));
		// For example, a tree printed as "X" with alias "A" gives "X AS A". Without an alias, only
		// the tree text is returned.
		if (alias != null) {
			sb.append(" AS ");
			sb.append(alias);
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return toIndentedString("");
	}

	@Override
	public void close()
	{
		// Only the tree is closed; the alias and the variable list taken from the tree stay as
		// they were.
		expressionTree.close();
	}

}
