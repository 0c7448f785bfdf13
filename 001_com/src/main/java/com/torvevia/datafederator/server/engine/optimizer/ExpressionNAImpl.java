/*
 * Wraps an analysed expression node from the query analyser together with the plan variables it
 * reads, so the optimizer can handle the expression as a plan-level object. Each constructor fills
 * the variable vector in one of three ways: it turns each analyser Variable into a PlanVariable
 * through PlanFactoryASQLQ, it unwraps FakeVariable entries, or it copies a given list. Most
 * questions, such as result type, constant tests, null propagation and SQL text, are delegated to
 * the wrapped node, and identity and hashing depend on it too. The variable vector is the one
 * mutable piece of state. replaceVariables and setVariables rewrite it in place, and
 * toExpressionTree turns the node into an executable tree through the shared factory.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.AnalysedExpressionNode;
import com.torvevia.datafederator.server.engine.ConditionalNode;
import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.ExpressionTreeFactory;
import com.torvevia.datafederator.server.engine.QueryNode;
import com.torvevia.datafederator.server.engine.Variable;
import com.torvevia.datafederator.server.engine.VariableNodeList;
import com.torvevia.datafederator.server.engine.analyser.Node;
import com.torvevia.datafederator.server.engine.analyser.WhereExpressionNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ExpressionNAImpl implements Expression {

    public final List getVariables() {
        return variables;
    }

    public boolean isSimpleVariable() {
        return isSimpleVariable;
    }

    public boolean appliesOnAggregateVariables() {
        return false;
    }

    public boolean appliesOnAnalyticVariables() {
        return false;
    }

    public boolean containsFunctionCall() {
        return analysedExpressionNode.containsFunctionCall();
    }

    public final int countVariables() {
        return variables.size();
    }

    /**
     * The cast holds as long as every entry placed in the vector is a PlanVariable; the
     * constructors only ever add PlanVariable values.
     */
    public final PlanVariable getVariable(int aVariableIndex) {
        return (PlanVariable) variables.get(aVariableIndex);
    }

    public final int getOutputType() {
        return analysedExpressionNode.getResultType();
    }

    /**
     * Two expressions are equal only when they are of exactly the same class and their analysed
     * nodes are equal. The variable lists are not compared, so two expressions over equal nodes
     * with different plan variables count as equal.
     */
    public final boolean equals(Object alter) {
        if (alter == null) {
            return false;
        }
        if (getClass().equals(alter.getClass())) {
            ExpressionNAImpl alterExpr = (ExpressionNAImpl) alter;
            return analysedExpressionNode.equals(alterExpr.analysedExpressionNode);
        } else {
            return false;
        }
    }

    /**
     * Combines the class hash with the node hash, in line with equals, which also looks only at
     * class and node.
     */
    public final int hashCode() {
        return getClass().hashCode() ^ analysedExpressionNode.hashCode();
    }

    public String toString() {
        return analysedExpressionNode.toString();
    }

    /**
     * Rewrites each variable found in oldVariables with the entry at the same position in
     * newVariables, and leaves the others alone. For example, with variables [a, b], old [b] and
     * new [c], the result is [a, c]. If a variable appears twice in oldVariables, indexOf picks
     * the first match.
     */
    public void replaceVariables(List oldVariables, List newVariables) {
        for (int i = 0; i < variables.size(); i++) {
            int j = oldVariables.indexOf(variables.get(i));
            if (j >= 0) {
                variables.set(i, newVariables.get(j));
            }
        }
    }

    /**
     * Builds an executable tree from the wrapped node, passing indexes to the factory unchanged.
     * On any unchecked exception or error, it writes the expression and its variables to the trace
     * log and then rethrows, so the failure keeps its original type.
     */
    public final ExpressionTree toExpressionTree(int[] indexes) throws LeSelectException {
        ExpressionTree res = null;
        try {
            res = expressionTreeFactory.createAnalysedExpressionNodeET(
                    analysedExpressionNode,
                    indexes);
            return res;
        } catch (RuntimeException e) {
            TraceLog.S("ERROR IN " + this);
            TraceLog.S("VARS " + variables);
            throw e;
        } catch (Error e) {
            TraceLog.S("ERROR IN " + this);
            TraceLog.S("VARS " + variables);
            throw e;
        }
    }

    /**
     * Delegates to PlanFactoryASQLQ and passes this expression's factory, so the new variable is
     * built with the same tree factory.
     */
    private final PlanVariable createVariable(QueryNode aQueryNode, int anIndex, PlanTree planTree) throws LeSelectException {
        return PlanFactoryASQLQ.createVariable(aQueryNode, anIndex, expressionTreeFactory, planTree);
    }

    /**
     * Takes the variables from a separate list rather than from the node. Each one becomes a
     * PlanVariable built from its source query node and its index in that node, kept in list
     * order.
     */
    ExpressionNAImpl(AnalysedExpressionNode anExpressionNode,
            VariableNodeList aVariableList, ExpressionTreeFactory anETF, PlanTree planTree)
            throws LeSelectException {
        expressionTreeFactory = anETF;
        analysedExpressionNode = anExpressionNode;
        isSimpleVariable = analysedExpressionNode.isSimpleVariable();

        int nbVars = aVariableList.getVariablesCount();
        variables = new Vector<>(nbVars);
        for (int indexVars = 0; indexVars < nbVars; indexVars++) {
            Variable theVariable = aVariableList.getVariable(indexVars);
            QueryNode theFromEntity = theVariable.getFromEntity();
            variables.add(
                    createVariable(theFromEntity, theVariable.getIndexInFromEntity(), planTree)
            );
        }
    }

    /**
     * Builds one side of a conditional node. isLeft (see LEFT and RIGHT) picks the expression, the
     * variable list and the simple-variable flag, so all three always come from the same side.
     */
    ExpressionNAImpl(ConditionalNode aConditionalNode,
            boolean isLeft, ExpressionTreeFactory anETF, PlanTree planTree)
            throws LeSelectException {
        expressionTreeFactory = anETF;
        VariableNodeList theVariableList;
        if (isLeft) {
            theVariableList = aConditionalNode.getVariablesLeft();
            analysedExpressionNode = aConditionalNode.getLeftExpression();
            isSimpleVariable = aConditionalNode.isSimpleVariableLeft();
        } else {
            theVariableList = aConditionalNode.getVariablesRight();
            analysedExpressionNode = aConditionalNode.getRightExpression();
            isSimpleVariable = aConditionalNode.isSimpleVariableRight();
        }
        int nbVars = theVariableList.getVariablesCount();
        variables = new Vector(nbVars);
        for (int indexVars = 0; indexVars < nbVars; indexVars++) {
            Variable theVariable = theVariableList.getVariable(indexVars);
            QueryNode theFromEntity = theVariable.getFromEntity();
            variables.add(createVariable(theFromEntity,
                    theVariable.getIndexInFromEntity(), planTree));
        }
    }

    /**
     * Reads the variables from the node itself. A FakeVariable already carries a PlanVariable,
     * which is reused as is instead of building a new one, so an expression already tied to a plan
     * variable keeps it.
     */
    public ExpressionNAImpl(AnalysedExpressionNode anExpressionNode,
            ExpressionTreeFactory anETF, PlanTree planTree) throws LeSelectException {
        expressionTreeFactory = anETF;
        analysedExpressionNode = anExpressionNode;
        isSimpleVariable = analysedExpressionNode.isSimpleVariable();

        VariableNodeList vars = anExpressionNode.getVariables();
        int nbVars = vars.getVariablesCount();
        variables = new Vector(nbVars);
        for (int indexVars = 0; indexVars < nbVars; indexVars++) {
            Variable theVariable = vars.getVariable(indexVars);
            if (theVariable instanceof FakeVariable) {
                variables.add(((FakeVariable) (theVariable)).getPlanVariable());
            } else {
                QueryNode theFromEntity = theVariable.getFromEntity();
                variables.add(createVariable(theFromEntity,
                        theVariable.getIndexInFromEntity(), planTree));
            }
        }
    }

    /**
     * @param planVariables - vector of plan variable to replace natural
     * variables
     * @throws com.torvevia.datafederator.server.legacycore.LeSelectException
     */
    ExpressionNAImpl(AnalysedExpressionNode anExpressionNode,
            List /*<PlanVariable>*/planVariables, ExpressionTreeFactory anETF) throws LeSelectException {
        // Copies the given entries one by one into a fresh vector, so later changes through
        // setVariables or replaceVariables leave the caller's list untouched.
        expressionTreeFactory = anETF;
        analysedExpressionNode = anExpressionNode;
        isSimpleVariable = analysedExpressionNode.isSimpleVariable();
        int nbVars = planVariables.size();
        variables = new Vector(nbVars);
        for (int indexVars = 0; indexVars < nbVars; indexVars++) {
            variables.add(planVariables.get(indexVars));
        }
    }

    /**
     * Copies the node for evaluation and reuses the current plan variables, which the list
     * constructor places in a new vector. The additional flag is set by hand, since no constructor
     * carries it over.
     */
    public Expression duplicateForEval() throws LeSelectException {
        AnalysedExpressionNode copyEval = analysedExpressionNode.duplicateForEval();
        ExpressionNAImpl theDuplicate
                = new ExpressionNAImpl(copyEval, getVariables(), expressionTreeFactory);
        theDuplicate.setAdditional(isAdditional);
        return theDuplicate;
    }

    public boolean isConstant() {
        return analysedExpressionNode.isConstant();
    }

    public boolean isDeterministic() {
        return true;
    }

    public boolean propagatesNull() {
        return analysedExpressionNode.propagatesNull();
    }

    public boolean propagatesNotNull() {
        return analysedExpressionNode.propagatesNotNull();
    }

    public boolean containsEmptyString() {
        return analysedExpressionNode.containsEmptyString();
    }
    
    /** Builds the term "pv = this expression" */
    public Term constructEqualityTerm
            (PlanVariable pv, PlanTree planTree) throws LeSelectException {
        // Wraps pv as a FakeVariable at position 0 so it can sit in an analyser Node as a variable
        // leaf, with the result type taken from the plan variable.
        FakeVariable fv = new FakeVariable(0, pv);
        Node node = new Node(fv, Node.VARIABLE);
        node.setResultType(fv.getType());
        // Uses an evaluation copy so the new EQUAL node does not share the wrapped node; the cast
        // requires the analysed node to be a Node.
        Node thisExp = (Node) (analysedExpressionNode.duplicateForEval());
        Node whereNode = new Node(Node.EQUAL, node, thisExp);
        // The comparison node is typed BOOLEAN so it can serve as a where condition.
        whereNode.setResultType(WrapperTypes.BOOLEAN);

        WhereExpressionNode whereExpressionNode = new WhereExpressionNode(whereNode);
        // The plan tree turns the where condition into a term bound to pv.
        Term newTerm = planTree.createTerm(whereExpressionNode, pv);
        return newTerm;
    }
    
    @Override
    public boolean isNullConstant() {
        return analysedExpressionNode.isNullConstant();
    }

    public boolean isConstantParameter() {
        return analysedExpressionNode.isConstantParameter();
    }

    public AnalysedExpressionNode getExpressionNode() {
        return analysedExpressionNode;
    }

    public String toSQLString() {
        return analysedExpressionNode.toSQLString();
    }

    public boolean containsOnlyConstants() {
        return analysedExpressionNode.containsOnlyConstants();
    }

    public boolean directChildrenAreConstants() {
        return analysedExpressionNode.directChildrenAreConstants();
    }

    public AnalysedExpressionNode getAnalysedExpressionNode() {
        return analysedExpressionNode;
    }

    public boolean isSimpleConstant() {
        return analysedExpressionNode.isSimpleConstant();
    }

    public boolean isAdditional() {
        return isAdditional;
    }

    public void setAdditional(boolean isAdditional) {
        this.isAdditional = isAdditional;
    }

    /**
     * @return a list of Expressions corresponding to the values of the IN
     * expression, if the current expression is an IN expression, null otherwise
     * @throws com.torvevia.datafederator.server.legacycore.LeSelectException
     */
    public List<Expression> getInValuesExpressions() throws LeSelectException {
        // A null from getCollectionValues means the node is not a value collection, and null is
        // returned as is. An empty array gives an empty list.
        AnalysedExpressionNode[] constants = analysedExpressionNode.getCollectionValues();
        if (constants == null) {
            return null;
        }
        List<Expression> result = new ArrayList<Expression>();
        for (AnalysedExpressionNode cst : constants) {
            // Each value becomes its own expression, built with no plan tree, and its variables
            // come from the value node.
            result.add(new ExpressionNAImpl(cst, expressionTreeFactory, null));
        }
        return result;
    }

    public boolean containsParameters() {
        return analysedExpressionNode.containsParameters();
    }

    public boolean containsNativeExpression() {
        return analysedExpressionNode.containsNativeExpression();
    }

    /**
     * Clears and refills the existing vector instead of replacing it, so the field can stay final
     * and anyone holding the vector from getVariables sees the new contents.
     */
    public void setVariables(List<PlanVariable> variablesToSet) {
        variables.removeAllElements();
        variables.addAll(variablesToSet);
    }

    public ExpressionTreeFactory getExpressionTreeFactory() {
        return expressionTreeFactory;
    }

    private final boolean isSimpleVariable;
    private final AnalysedExpressionNode analysedExpressionNode;
    /**
     * Only changed through setAdditional, and carried into evaluation copies by duplicateForEval.
     */
    private boolean isAdditional = false;
    /**
     * Values for the isLeft argument of the conditional-node constructor.
     */
    public static final boolean LEFT = true;
    public static final boolean RIGHT = false;
    private final ExpressionTreeFactory expressionTreeFactory;
    /**
     * Holds the PlanVariable values in the same order as the source variable list.
     */
    private final Vector variables;
}
