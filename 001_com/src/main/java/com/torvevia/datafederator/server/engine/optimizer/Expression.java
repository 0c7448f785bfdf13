package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.AnalysedExpressionNode;
import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.ExpressionTreeFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.List;

/**
 * Represents a server executable expression
 * This class is thinner than the ExpressionTree class
 */
public interface Expression {

	/**
	 * @return true if the expression refers to a single variable directly (without modification)
	 */
	public abstract boolean isSimpleVariable();

	/**
	 * @return true if the expression applies on aggregated variables
	 */
	public abstract boolean appliesOnAggregateVariables();

	/**
	 * @return true if the expression applies on analytic variables
	 */
	public abstract boolean appliesOnAnalyticVariables();

	/**
	 * Swaps each variable of this expression that appears in oldVariables for the element at the
	 * same position in newVariables; the two lists must be aligned index by index.
	 */
	public void replaceVariables(List oldVariables, List newVariables); 

	/**
	 * Discards the current variables and takes the given ones in their order, so getVariable(i)
	 * then answers the i-th element of the list passed in.
	 */
	public void setVariables(List<PlanVariable> variablesToSet);
	
	/**
	 * @return true if the expression contains a function call
	 */
	public abstract boolean containsFunctionCall();
	
	/**
	 * @return the number of variables in the expression
	 */
	public abstract int countVariables();

	/**
	 * @param aVariableIndex index of the variable in the structure
	 * @return the variable requested (typed if the expression is typed)
	 */
	public abstract PlanVariable getVariable(int aVariableIndex);

	/**
	 * Variables of this expression
	 * @return the variables used in the expression
	 */
	public abstract List getVariables();

	/**
	 * Output type of the expression 
	 * After analysis the type has been given to the expression
	 * @return output type of the expression
	 */
	public abstract int getOutputType();

	/**
	 * Compares the 2 expressions
	 */
	public abstract boolean equals(Object alter);

	/**
	 * Compute the hashcode
	 */
	public abstract int hashCode();

	/**
	 * Creates a complex expression tree equivalent to the expression
	 * to be evaluated.
	 * @param variableIndexes index of the variables in the input rows
	 * @return an expression tree
	 * @throws LeSelectException
	 */
	public abstract ExpressionTree toExpressionTree(int[] variableIndexes) throws LeSelectException;

	/**
	 * Display the content of the expression (debug purpose mainly)
	 */
	public abstract String toString();

	/**
	 * @return a duplicate of the expression for eval nodes
	 * @throws LeSelectException 
	 */
	public abstract Expression duplicateForEval() throws LeSelectException;

	/**
	 * @return true if the expression can be evaluated in the context of the query
	 * (i.e. without variables)
	 */
	public abstract boolean isConstant();

	/**
	 * @return true if the expression is a constant value
	 */
	public abstract boolean isSimpleConstant();

	/**
	 * @return true if the expression contains parameters
	 */
	public abstract boolean containsParameters();

	/**
	 * @return true if the expression contains only constants
	 */
	public abstract boolean containsOnlyConstants();

	/**
	 * @return true if the expression contains a native expression (non-Java code supposed)
	 */
	public abstract boolean containsNativeExpression();

	/**
	 * @return true if all children of this expression
	 * are constants
	 */
	public abstract boolean directChildrenAreConstants();

	/**
	 * @return true if the expression is deterministic
	 */
	public abstract boolean isDeterministic();

	/**
	 * @return true if the expression propagates null
	 */
	public abstract boolean propagatesNull();

	/**
	 * @return true if the expression propagates not null
	 */
	public abstract boolean propagatesNotNull();

	/**
	 * @return true if the expression contains an empty string
	 */
	public abstract boolean containsEmptyString();

	/**
	 * @return true if the expression is a null constant
	 */
	public abstract boolean isNullConstant();

	/**
	 * @return true if the expression is a constant parameter
	 */
	public abstract boolean isConstantParameter();

	/** 
	 * @return true if the expression is used as an additional column in a query
	 */
	public abstract boolean isAdditional();

	/**
	 * Marks the expression as an additional one
	 * @param isAdditional the parameter to set
	 */
	public abstract void setAdditional(boolean isAdditional);

	/**
	 * @return the normalized query corresponding to the Expression with LeAPI,
	 * or null if the expression is not an item from the where clause 
	 */
	public abstract String toSQLString();

	/**
	 * Gives the analysed node this expression wraps; both implementations base equals and hashCode
	 * on this node alone.
	 */
	public abstract AnalysedExpressionNode getAnalysedExpressionNode();

   /**
    * Both implementations here answer null rather than an empty list, so callers must check for
    * null before iterating.
    */
   public  abstract List<Expression> getInValuesExpressions() throws LeSelectException;

   /**
    * Gives the factory that toExpressionTree builds with, so a duplicate can build trees the same
    * way as its source.
    */
   public abstract ExpressionTreeFactory getExpressionTreeFactory();
}
