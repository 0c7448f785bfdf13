package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.AggregateVariable;
import com.torvevia.datafederator.server.engine.AnalysedExpressionNode;
import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.ExpressionTreeFactory;
import com.torvevia.datafederator.server.engine.QueryNode;
import com.torvevia.datafederator.server.engine.Variable;
import com.torvevia.datafederator.server.engine.VariableNodeList;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.List;
import java.util.Vector;

/**
 * This class aims at centralizing and grouping the specificities of Expression objects supporting
 * aggregates inside the variables
 *
 */
class ExpressionAggImpl implements Expression {

	/**
	 * The direction flags are not read anywhere in this class.
	 */
	public static final boolean LEFT = true;
	public static final boolean RIGHT = false;
	/**
	 * Reference to the analysed expression on which this expression is built
	 */
	private final AnalysedExpressionNode analysedExpressionNode;
	/**
	 * Reference to the expression tree factory
	 */
	private final ExpressionTreeFactory expressionTreeFactory;
	/**
	 * Is the expression only made of a variable
	 */
	private boolean isSimpleVariable;
	/**
	 * Does the expression contain aggregate variables somewhere inside
	 */
	private final boolean containsAggregateVariables;
	/**
	 * This member intends to know if the expression is valid or internal one
	 */
	private boolean isAdditional = false;
	/**
	 * Variables
	 */
	private final Vector variables;

	/**
	 * Get the variables of the expression
	 * @return the variables
	 */
	public final List getVariables()
	{
		// Hands out the internal vector itself, so changes made by the caller change this
		// expression's variables.
		return variables;
	}

	/**
	 * Replace the variables of the expression
	 */
	public void replaceVariables(List oldVariables, List newVariables)
	{
		// Variables not found in oldVariables are left as they are; if a variable appears more
		// than once in oldVariables, indexOf picks the first match, using equals.
		for (int i = 0; i < variables.size(); i++){
			int j = oldVariables.indexOf(variables.get(i));
			if (j >= 0 )
			{
				// Throws if newVariables is shorter than the matched index in oldVariables.
				variables.set(i, newVariables.get(j));
			}
		}
	}

	/**
	 * Is the expression a simple variable ?
	 * @return the simple variable status
	 */
	public boolean isSimpleVariable() {
		return isSimpleVariable;
	}

	/**
	 * Does the expression apply on aggregate fct ?
	 * @return the aggregate fct type
	 */
	public boolean appliesOnAggregateVariables() {
		return containsAggregateVariables;
	}


	/**
	 * Does the expression apply on analytic functions ?
	 * @return the analytic fct type
	 */
	public boolean appliesOnAnalyticVariables() {
		// This implementation handles aggregates only, so it never claims analytic variables.
		return false;
	}

	/**
	 * Return true if the expression contains a function call
	 * @return true if the expression contains a function call
	 */
	public boolean containsFunctionCall() {
		return analysedExpressionNode.containsFunctionCall();
	}

	/**
	 * Return true if the expression contains a native expression
	 * @return true if the expression contains a native expression
	 */
	public boolean containsNativeExpression() {
		return analysedExpressionNode.containsNativeExpression();
	}

	/**
	 * Returns the size of the variable vector
	 * @see Expression#countVariables()
	 */
	public final int countVariables()
	{
		return variables.size();
	}

	/**
	 * Returns the variable in the specified position
	 * @see Expression#getVariable(int)
	 */
	public final PlanVariable getVariable(int aVariableIndex){
		// The cast assumes every entry is a PlanVariable, which holds for what the constructors
		// add but is not checked for lists passed to setVariables.
		return (PlanVariable) variables.get(aVariableIndex);
	}

	/**
	 * Gets the output type of the expression
	 * @see Expression#getOutputType()
	 */
	public final int getOutputType()
	{
		return analysedExpressionNode.getResultType();
	}

	/**
	 * Compares two ExpressionAggImpl
	 * @see Expression#equals(Object)
	 */
	public final boolean equals(Object alter)
	{
		// Equality depends only on the class and the analysed node; the variables and the
		// additional flag are ignored, so two expressions with different rewritten variables still
		// compare equal.
		if (alter == null) {
			return false;
		}
		else if (getClass().equals(alter.getClass()))
		{
			ExpressionAggImpl alterExpr =(ExpressionAggImpl)alter;
			return analysedExpressionNode.equals(alterExpr.analysedExpressionNode);
		}
		return false;
	}

	/**
	 * Gets the hashcode of the class
	 * @see Expression#hashCode()
	 */
	public final int hashCode()
	{
		// Mixes in the class hash so that an ExpressionAggImpl and an ExpressionAnaImpl built on
		// the same node hash differently, in line with equals rejecting other classes.
		return getClass().hashCode() ^ analysedExpressionNode.hashCode();
	}

	/**
	 * @see Expression#toString()
	 */
	public String toString()
	{
		return analysedExpressionNode.toString();
	}

	/**
	 * @see Expression#toExpressionTree(int[])
	 */
	public final ExpressionTree toExpressionTree(int[] indexes) throws LeSelectException
	{
		// The indexes give each variable's position in the input row, in the same order as the
		// variables list.
		return expressionTreeFactory.createAnalysedExpressionNodeET(analysedExpressionNode,indexes);		
	}

	/**
	 * Creates a simple variable from the variable structure
	 * @param aVariable new variable to create
	 * @return a PlanVariable
	 * @throws LeSelectException 
	 */
	private final PlanVariable createSimpleVariable(Variable aVariable,PlanTree planTree) throws LeSelectException
	{
		QueryNode theFromEntity = aVariable.getFromEntity();
		// Reads the source entity and the column index within that entity from the variable and
		// delegates creation to the plan factory.
		return PlanFactoryASQLQ.createVariable(theFromEntity,aVariable.getIndexInFromEntity(),expressionTreeFactory,planTree);
	}

	/**
	 * Insert a simple variable 
	 * @param aNode simple node containing the variable to create
	 * @return the simple variable (PlanVariable)
	 * @throws LeSelectException 
	 */
	private final PlanVariable createSimpleVariable(AnalysedExpressionNode aNode,PlanTree planTree) throws LeSelectException
	{
		// Relies on a simple-variable node holding exactly one variable, at index 0.
		Variable theVar = aNode.getVariables().getVariable(0);
		return PlanFactoryASQLQ.createVariable(theVar.getFromEntity(),theVar.getIndexInFromEntity(),expressionTreeFactory,planTree);
	}

	/**
	 * Convert an expression into an eval variable
	 * @param aNode AnalysedExpressionNode converted to a variable
	 * @return a variable
	 * @throws LeSelectException 
	 */
	private final PlanVariable createEvalVariable(Object origin,AnalysedExpressionNode aNode,PlanTree planTree) throws LeSelectException   
	{
		//We directly construct the new typed NA Expression Imp dedicated to a variable calculated in an eval
		Expression theExpression = new ExpressionNAImpl(aNode,aNode.getVariables(),expressionTreeFactory,planTree);
		// The input expression is typed as non-aggregate, so the eval variable computes its value
		// before the aggregate is applied.
		return new PlanEvalVariableImpl(origin,theExpression,planTree);
	}

	/**
	 * Create an aggregate variable typed version
	 * @param inputNode input node of the aggregate
	 * @return a PlanAggregateVariable
	 * @throws LeSelectException 
	 */
	private final PlanAggregatVariable createAggregatVariable(Object origin,
			int aggregateFunction,
			boolean distinctClause,
			AnalysedExpressionNode inputNode,PlanTree planTree) throws LeSelectException
	{
		// Set to true only when the aggregate input is a computed expression rather than a plain
		// column, so later stages know an eval step feeds the aggregate.
		boolean hasEvalInputVar = false;
		PlanVariable inputVariable = null;
		if (inputNode.isSimpleVariable())
			inputVariable = createSimpleVariable(inputNode,planTree);
		else
		{
			inputVariable = createEvalVariable(origin,inputNode,planTree);
			hasEvalInputVar = true;
		}
		return new PlanAggregatVariableImpl(origin,
				aggregateFunction,
				distinctClause,
				inputVariable,
				hasEvalInputVar);
	}

	/**
	 * Constructor
	 * @param anExpressionNode
	 * @param anETF
	 * @throws LeSelectException 
	 */
	ExpressionAggImpl(Object origin,AnalysedExpressionNode anExpressionNode,ExpressionTreeFactory anETF,PlanTree planTree) throws LeSelectException
	{
		// Initialised first because createSimpleVariable and createAggregatVariable read
		// expressionTreeFactory while the variables are being built.
		expressionTreeFactory  = anETF;
		analysedExpressionNode = anExpressionNode;
		isSimpleVariable = anExpressionNode.isSimpleVariable();
		containsAggregateVariables = anExpressionNode.containsAggregates(); 
		variables = new Vector();		
		VariableNodeList vars = anExpressionNode.getVariables();
		int nbVars = vars.getVariablesCount();
		// Builds one plan variable for each analysed variable, in the same order, so index i here
		// matches index i in the node's variable list.
		for (int indexVars = 0;
		     indexVars < nbVars;
		     indexVars++){
			// An aggregate variable turns into a PlanAggregatVariable around its input; any other
			// variable becomes a plain column variable.
			if (vars.isAggregateVariable(indexVars)){
				AggregateVariable aggVar = vars.getAggregateVariable(indexVars);
				int  aggregateFunction        = aggVar.getAggregateFunction();
				boolean distinctClause        = aggVar.isDistinct();
				AnalysedExpressionNode inputNode = aggVar.getInputNode();
				variables.add(createAggregatVariable(origin,aggregateFunction,distinctClause,inputNode,planTree));
			}
			else{

				Variable var = vars.getVariable(indexVars);
				variables.add(createSimpleVariable(var,planTree));
			}
		}
	}

	/**
	 * Create a copy of the ExpressionAggImpl with its eval AnalysedExpressionNode
	 * and keep the reference to the initial typed expression
	 * @see Expression#duplicateForEval()
	 * @throws LeSelectException 
	 */
	public Expression duplicateForEval() throws LeSelectException
	{
		// Duplicate the AnalysedExpressionNode for eval.
		AnalysedExpressionNode copyEval = analysedExpressionNode.duplicateForEval();
		// The new expression gets its own vector but shares the same PlanVariable objects, so
		// replacing variables in the copy leaves the original alone.
		ExpressionAggImpl theDuplicate = new ExpressionAggImpl(copyEval,expressionTreeFactory,isSimpleVariable,containsAggregateVariables,getVariables());
		// Carries the additional flag over, because the private constructor leaves it false.
		theDuplicate.setAdditional(isAdditional);
		return theDuplicate;
	}

	/**
	 * Private constructor added to generate another ExpressionAggImpl essentially for evaluation
	 * @param anaNode
	 * @param etf
	 * @param isSimpleVariable
	 * @param containsAggregateVariables
	 * @param variables
	 */
	private ExpressionAggImpl(AnalysedExpressionNode anaNode, ExpressionTreeFactory etf, boolean isSimpleVariable, boolean containsAggregateVariables, List variables)  
	{
		// Skips rebuilding the variables, so nothing is created in the plan tree again.
		analysedExpressionNode = anaNode;
		expressionTreeFactory  = etf;
		this.isSimpleVariable  = isSimpleVariable;
		this.containsAggregateVariables = containsAggregateVariables;
		this.variables  = new Vector();
		this.variables.addAll(variables);
	}

	/**
	 * Answers true if the expression is a constant
	 */
	public boolean isConstant() 
	{
		return analysedExpressionNode.isConstant();
	}

	/**
	 * Answers true if the analysed expression node is deterministic
	 */
	public boolean isDeterministic() 
	{
		// Always answers true, whatever functions the node contains.
		return true;
	}

	/**
	 * Answers true if the current expression  propagates the null value.
	 */
	public boolean propagatesNull() 
	{
		return analysedExpressionNode.propagatesNull();
	}

	/**
	 * Answers true if the current expression  propagates the NotNull value.
	 */
	public boolean propagatesNotNull() 
	{
		return analysedExpressionNode.propagatesNotNull();
	}

	/**
	 * Answers true if the expression contains an empty string constant.
	 */
	public boolean containsEmptyString() 
	{
		return analysedExpressionNode.containsEmptyString();
	}

	/**
	 * Answers the expression represents the NULL constant.
	 */
	public boolean isNullConstant() 
	{
		return analysedExpressionNode.isNullConstant();
	}

	/**
	 * Answers the expression is a constant parameter.
	 */
	public boolean isConstantParameter() 
	{
		return analysedExpressionNode.isConstantParameter();
	}


	/**
	 * @return the normalized query corresponding to the Expression with LeAPI,
	 * or null if the expression is not an item from the where clause 
	 */
	public String toSQLString(){
		return analysedExpressionNode.toSQLString();
	}

	/**
	 * Fixed to false for aggregate expressions, which always carry at least one variable
	 * reference.
	 */
	public boolean containsOnlyConstants() 
	{
		return false;
	}

	public boolean directChildrenAreConstants() 
	{
		return false;
	}

	public boolean isSimpleConstant() 
	{
		return false;
	}

	/**
	 * Returns a reference to the AnalysedExpressionNode from which this Expression has been built
	 * @return the reference to the AnalysedExpressionNode
	 */
	public AnalysedExpressionNode getAnalysedExpressionNode(){
		return analysedExpressionNode;
	}

	public boolean isAdditional() {
		return isAdditional;
	}

	public void setAdditional(boolean isAdditional) {
		this.isAdditional = isAdditional;
	}

	public List<Expression> getInValuesExpressions() {
		// Answers null, not an empty list.
		return null;
	}

	public boolean containsParameters() {
		return false;
	}

	public void setVariables(List<PlanVariable> variablesToSet) {
		// Empties and refills the same vector, so lists obtained earlier from getVariables show
		// the change.
		variables.removeAllElements();
		variables.addAll(variablesToSet);
	}

    public ExpressionTreeFactory getExpressionTreeFactory() {
        return expressionTreeFactory;
    }
}
