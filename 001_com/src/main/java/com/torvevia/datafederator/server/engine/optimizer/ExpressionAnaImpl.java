package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.AnalysedExpressionNode;
import com.torvevia.datafederator.server.engine.AnalyticFunction;
import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.ExpressionTreeFactory;
import com.torvevia.datafederator.server.engine.Variable;
import com.torvevia.datafederator.server.engine.VariableNodeList;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.List;
import java.util.Vector;

/**
 * This class aims at centralizing and grouping the specificities of Expression objects supporting
 * analytic functions inside variables
 *
 */
class ExpressionAnaImpl implements Expression {

    /**
     * The direction flags are not read anywhere in this class.
     */
    public static final boolean LEFT = true;
    public static final boolean RIGHT = false;
    /**
     * Reference to the plan tree this Expression belongs to
     */
    private PlanTree thePlanTree;
    /**
     * Reference to the analysed expression on which this Expression is built
     */
    private final AnalysedExpressionNode analysedExpressionNode;
    /**
     * Reference to the expression tree factory
     */
    private final ExpressionTreeFactory expressionTreeFactory;
    /**
     * This member intends to know if the expression is valid or internal one
     */
    private boolean isAdditional = false;
    /**
     * Is the expression only made of a variable
     */
    private boolean isSimpleVariable;
    /**
     * Stays false here, which agrees with appliesOnAggregateVariables.
     */
    private final boolean containsAggregateVariables = false;
    /**
     * Does the expression contain analytic function calls somewhere inside
     */
    private boolean containsAnalyticVariables;
    /**
     * Variables
     */
    private final Vector variables;

    /**
	 * Get the variables of the expression
	 * @return the variables
	 */
    public final List getVariables() {
        // Hands out the internal vector itself, so changes made by the caller change this
        // expression's variables.
        return variables;
    }

    /**
     * Replace the variables of the expression
     */
    public void replaceVariables(List oldVariables, List newVariables) {
        // Variables not found in oldVariables are left as they are; the first equals match found
        // by indexOf decides which replacement is used.
        for (int i = 0; i < variables.size(); i++) {
            int j = oldVariables.indexOf(variables.get(i));
            if (j >= 0) {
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
        return false;
    }


    /**
     * Does the expression apply on analytic functions ?
     * @return the analytic fct type
     */
    public boolean appliesOnAnalyticVariables() {
        // Answers true regardless of containsAnalyticVariables, which is only stored and carried
        // into duplicates.
        return true;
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
    public final int countVariables() {
        return variables.size();
    }

    /**
	 * Returns the variable in the specified position
	 * @see Expression#getVariable(int)
	 */
    public final PlanVariable getVariable(int aVariableIndex) {
        // The cast assumes every entry is a PlanVariable.
        return (PlanVariable) variables.get(aVariableIndex);
    }

    /**
	 * Gets the output type of the expression
	 * @see Expression#getOutputType()
	 */
    public final int getOutputType() {
        return analysedExpressionNode.getResultType();
    }

    /**
	 * Compares two ExpressionAnaImpl
	 * @see Expression#equals(Object)
	 */
    public final boolean equals(Object alter) {
        // Equality depends only on the class and the analysed node; the variables and the
        // additional flag are ignored.
        if (alter == null) {
            return false;
        } else if (getClass().equals(alter.getClass())) {
            ExpressionAnaImpl alterExpr = (ExpressionAnaImpl) alter;
            return analysedExpressionNode.equals(alterExpr.analysedExpressionNode);
        }
        return false;
    }

    /**
	 * Gets the hashcode of the class
	 * @see Expression#hashCode()
	 */
    public final int hashCode() {
        // The class hash keeps this type's hashes apart from ExpressionAggImpl hashes for the same
        // node.
        return getClass().hashCode() ^ analysedExpressionNode.hashCode();
    }

    /**
	 * @see Expression#toString()
	 */
    public String toString() {
        return analysedExpressionNode.toString();
    }

    /**
	 * @see Expression#toExpressionTree(int[])
	 */
    public final ExpressionTree toExpressionTree(int[] indexes) throws LeSelectException {
        return expressionTreeFactory.createAnalysedExpressionNodeET(analysedExpressionNode, indexes);
    }

    /**
     * Sets the plan tree on the new variable explicitly after the factory call, so the result is
     * attached to thePlanTree.
     */
    private final PlanVariable constructSimpleVariable(PlanTree thePlanTree,
                                                       Variable theVar) throws LeSelectException {
        PlanVariable resultVar = PlanFactoryASQLQ.createVariable(theVar.getFromEntity(),
                theVar.getIndexInFromEntity(),
                expressionTreeFactory,
                thePlanTree);
        resultVar.setPlanTree(thePlanTree);
        return resultVar;
    }

    /**
     * Wraps a computed input in a non-aggregate expression and an eval variable, both tied to
     * thePlanTree.
     */
    private final PlanVariable constructEvalVariable(Object origin,
                                                     PlanTree thePlanTree,
                                                     AnalysedExpressionNode aNode) throws LeSelectException {
        Expression theExpression = new ExpressionNAImpl(aNode,
                aNode.getVariables(),
                expressionTreeFactory,
                thePlanTree);
        PlanEvalVariable result = new PlanEvalVariableImpl(origin, theExpression, thePlanTree);
        result.setPlanTree(thePlanTree);
        return result;
    }

    /**
     * The arrays are handed over as they are; keys and orders run in parallel, and inputs match
     * isInternalEval position by position.
     */
    private final PlanAnalyticVariable createPlanAnalyticVariable(short functionId,
                                                                  PlanVariable[] inputVariables,
                                                                  boolean[] isInternalEval,
                                                                  PlanVariable[] keys,
                                                                  int[] orders) throws LeSelectException {
        return new PlanAnalyticVariableImpl(functionId, inputVariables, isInternalEval, keys, orders);
    }

    /**
     * Constructor
     * @param anExpressionNode
     * @param anETF
     * @throws LeSelectException 
     */
    ExpressionAnaImpl(Object origin,
                      PlanTree planTree,
                      AnalysedExpressionNode anExpressionNode,
                      ExpressionTreeFactory anETF) throws LeSelectException {
        // Must be set before the loop, because constructSimpleVariable and constructEvalVariable
        // read expressionTreeFactory.
        expressionTreeFactory = anETF;
        analysedExpressionNode = anExpressionNode;
        thePlanTree = planTree;
        isSimpleVariable = anExpressionNode.isSimpleVariable();
        containsAnalyticVariables = anExpressionNode.containsAnalyticFunctionCall();
        variables = new Vector();
        VariableNodeList vars = anExpressionNode.getVariables();
        int nbVars = vars.getVariablesCount();
        // Builds one plan variable for each analysed variable, in the same order as the analysed
        // list.
        for (int indexVars = 0; indexVars < nbVars; indexVars++) {
            if (vars.isAnalyticFunction(indexVars)) {
                AnalyticFunction anaVar = vars.getAnalyticFunction(indexVars);
                AnalysedExpressionNode[] inputNodes = new AnalysedExpressionNode[anaVar.getInputNodeCount()];
                for (int i = 0; i < anaVar.getInputNodeCount(); i++) {
                    inputNodes[i] = anaVar.getInputNode(i);
                }
                PlanVariable[] inputs = new PlanVariable[anaVar.getInputNodeCount()];
                boolean[] isInternalEval = new boolean[anaVar.getInputNodeCount()];
                // Fills inputs and isInternalEval in place; both arrays must already be sized to
                // the input node count.
                constructInputVariables(origin,
                                        planTree,
                                        inputNodes,
                                        inputs,
                                        isInternalEval);
                // The partition columns come first and the order-by columns follow in the same
                // array; for example, 2 partition columns and 1 order-by column give keySize 3,
                // with the order-by key at index 2.
                int keySize = anaVar.getPartitionByAttributesCount()
                        + anaVar.getAnalyticOrderByAttributesCount();
                PlanVariable[] keys = new PlanVariable[keySize];
                int[] orders = new int[keySize];
                for (int i = 0; i < anaVar.getPartitionByAttributesCount(); i++) {
                    keys[i] = constructSimpleVariable(planTree, anaVar.getPartitionByVariable(i));
                    // Order code 0 marks a partition key, which carries no sort direction.
                    orders[i] = 0;
                }
                for (int i = 0; i < anaVar.getAnalyticOrderByAttributesCount(); i++) {
                    keys[i + anaVar.getPartitionByAttributesCount()] = constructSimpleVariable(planTree,
                            anaVar.
                            getAnalyticOrderByVariable(i));
                    // Order-by keys get 1 for ascending and 2 for descending, placed after the
                    // partition keys.
                    orders[i + anaVar.getPartitionByAttributesCount()] = anaVar.getAnalyticOrderByAscending(i) ? 1
                            : 2;
                }
                short functionId = anaVar.getAnalyticFunction();
                variables.add(createPlanAnalyticVariable(functionId,
                                                         inputs,
                                                         isInternalEval,
                                                         keys,
                                                         orders));
            } else {
                Variable var = vars.getVariable(indexVars);
                variables.add(constructSimpleVariable(planTree, var));
            }
        }
    }

    private void constructInputVariables(Object origin,
                                         PlanTree thePlanTree,
                                         AnalysedExpressionNode[] inputNodes,
                                         PlanVariable[] inputs,
                                         boolean[] isInternalEval) throws LeSelectException {
        // A plain column input is used directly and gets flag false; any other input is computed
        // through an eval variable and gets flag true.
        for (int i = 0; i < inputNodes.length; i++) {
            if (inputNodes[i].isSimpleVariable()) {
                // Relies on a simple-variable node holding exactly one variable, at index 0.
                inputs[i] = constructSimpleVariable(thePlanTree, inputNodes[i].getVariables().getVariable(0));
                isInternalEval[i] = false;
            } else {
                inputs[i] = constructEvalVariable(origin, thePlanTree, inputNodes[i]);
                isInternalEval[i] = true;
            }
        }
    }

    /**
	 * Create a copy of the ExpressionAnaImpl with its eval AnalysedExpressionNode
	 * and keep the reference to the initial typed expression
	 * @see Expression#duplicateForEval()
	 * @throws LeSelectException 
	 */
    public Expression duplicateForEval() throws LeSelectException {
        AnalysedExpressionNode copyEval = analysedExpressionNode.duplicateForEval();
        // Keeps the same plan tree and shares the PlanVariable objects inside a new vector, so
        // analytic inputs are not rebuilt.
        ExpressionAnaImpl theDuplicate = new ExpressionAnaImpl(thePlanTree,
                copyEval,
                expressionTreeFactory,
                isSimpleVariable,
                containsAnalyticVariables,
                getVariables());
        // Carries the additional flag over, because the private constructor leaves it false.
        theDuplicate.setAdditional(isAdditional);
        return theDuplicate;
    }

    /**
     * Private constructor added to generate another ExpressionAnaImpl essentially for evaluation
     * @param thePlanTree
     * @param anaNode
     * @param etf
     * @param isSimpleVariable
     * @param containsAnalyticVariables
     * @param variables
     */
    private ExpressionAnaImpl(PlanTree thePlanTree,
                              AnalysedExpressionNode anaNode,
                              ExpressionTreeFactory etf,
                              boolean isSimpleVariable,
                              boolean containsAnalyticVariables,
                              List variables) {
        this.thePlanTree = thePlanTree;
        analysedExpressionNode = anaNode;
        expressionTreeFactory = etf;
        this.isSimpleVariable = isSimpleVariable;
        this.containsAnalyticVariables = containsAnalyticVariables;
        this.variables = new Vector();
        this.variables.addAll(variables);
    }

    /**
     * Answers true if the expression is a constant
     */
    public boolean isConstant() {
        // Always answers false, so an analytic expression is never treated as a constant, unlike
        // the aggregate version, which asks its node.
        return false;
    }

    /**
     * Answers true if the expression is a constant value
     */
    public boolean isSimpleConstant() {
        return false;
    }

    /**
     * Answers true if the analysed expression node is deterministic
     */
    public boolean isDeterministic() {
        // Always answers true, whatever functions the node contains.
        return true;
    }

    /**
     * Answers true if the current expression propagates the null value.
     */
    public boolean propagatesNull() {
        return analysedExpressionNode.propagatesNull();
    }

    /**
     * Answers true if the current expression  propagates the NotNull value.
     */
    public boolean propagatesNotNull() {
        return analysedExpressionNode.propagatesNotNull();
    }

    /**
     * Answers true if the expression contains an empty string constant.
     */
    public boolean containsEmptyString() {
        return analysedExpressionNode.containsEmptyString();
    }

    /**
     * Answers true if the expression represents the NULL constant.
     */
    public boolean isNullConstant() {
        return analysedExpressionNode.isNullConstant();
    }

    /**
     * Answers true if the expression is a constant parameter.
     */
    public boolean isConstantParameter() {
        return analysedExpressionNode.isConstantParameter();
    }

    public boolean isAdditional() {
        return isAdditional;
    }

    public void setAdditional(boolean isAdditional) {
        this.isAdditional = isAdditional;
    }

    /**
     * @return the normalized query corresponding to the Expression with LeAPI,
     * or null if the expression is not an item from the where clause 
     */
    public String toSQLString() {
        return analysedExpressionNode.toSQLString();
    }

    public boolean containsOnlyConstants() {
        return false;
    }

    public boolean directChildrenAreConstants() {
        return false;
    }

    /**
     * Returns a reference to the AnalysedExpressionNode from which this Expression has been built
     * @return the reference to the AnalysedExpressionNode
     */
    public AnalysedExpressionNode getAnalysedExpressionNode() {
        return analysedExpressionNode;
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
