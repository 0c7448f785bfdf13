package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.AnalysedExpressionNode;
import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.ExpressionTreeFactory;
import com.torvevia.datafederator.server.engine.VariableNodeList;
import com.torvevia.datafederator.server.engine.analyser.Constant;
import com.torvevia.datafederator.server.engine.analyser.Node;
import com.torvevia.datafederator.server.engine.analyser.WhereExpressionNode;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.engine.optimizer.AccessRestrictionNode;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.EvaluationNode;
import com.torvevia.datafederator.server.engine.optimizer.Expression;
import com.torvevia.datafederator.server.engine.optimizer.FakeVariable;
import com.torvevia.datafederator.server.engine.optimizer.NewOptimizerExceptionHelper;
import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.Term;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Common utility methods used by several transformation rules
 */
public class Utils {

    /**
     * Static method to find out if the plan related to the input planNode
     * contains an AccessRestrictionNode with variables resolved by the cache.
     */
    public static boolean containsEntitySolvedByCacheNode(PlanNode node) {
        List<PlanNode> allSubNodes = new ArrayList<PlanNode>();
        node.computeSubtreeAsList(allSubNodes);
        // Let's go through those nodes to see if we find an AccessRestrictionNode with variables resolved by the cache
        for (PlanNode subnode : allSubNodes) {
            if (subnode instanceof AccessRestrictionNode) {
                AccessRestrictionNode arNode = (AccessRestrictionNode) subnode;
                // True as soon as one AccessRestrictionNode has at least one cache-resolved
                // variable; an empty subtree gives false.
                if (arNode.getResolvedVariablesWithCache().size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Static method to find out if the plan related to the input planNode
     * contains an AccessRestrictionNode with variables resolved by constants.
     */
    public static boolean containsEntitySolvedBySelection(PlanNode node) throws LeSelectException {
        List<PlanNode> allSubNodes = new ArrayList<PlanNode>();
        node.computeSubtreeAsList(allSubNodes);
        // Let's go through those nodes to see if we find an AccessRestrictionNode with variables resolved by constants
        for (PlanNode subnode : allSubNodes) {
            if (subnode instanceof AccessRestrictionNode) {
                AccessRestrictionNode arNode = (AccessRestrictionNode) subnode;
                if (arNode.getResolvedVariablesWithConstants().size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Static method to find out what the access restrictions are for this plan
     */
    public static List<AccessRestrictionNode> getAccessRestrictions(PlanNode node) throws LeSelectException {
        List<AccessRestrictionNode> arNodes = new ArrayList<AccessRestrictionNode>();

        List<PlanNode> allSubNodes = new ArrayList<PlanNode>();
        node.computeSubtreeAsList(allSubNodes);

        // We walk through all nodes.
        for (PlanNode subnode : allSubNodes) {
            // Let's go through those nodes to see if we find an AccessRestrictionNode with restricted variables
            if (subnode instanceof AccessRestrictionNode) {
                AccessRestrictionNode arNode = (AccessRestrictionNode) subnode;
                // contains check keeps each node once even if the subtree list holds it more than
                // once.
                if (arNode.hasRestrictedVariables() && !arNodes.contains(arNode)) {
                    arNodes.add(arNode);
                }
            }
        }

        return arNodes;
    }

    /**
     * Static method to compute expressions with variables in a PlanEvalVariable : oldVar
     * @param inputCst inputs are PlanEvalVariables holding constants
     * @return an evalVariable with a node of type CST, result of the execution of the expression stored in oldVar
     */
    public static PlanEvalVariable computeExpression(PlanEvalVariable oldVar, List<PlanVariable> inputVars,
            List<PlanEvalVariable> inputCst) throws LeSelectException {

        Expression cstExpression = oldVar.getExpression();
        PlanTree planTree = oldVar.getPlanTree();

        // Maps each variable of the expression to its position in inputVars; throws if one is
        // missing.
        int[] inputIndexes = determineIndices(oldVar.getExpression(), inputVars);

        // Now create the proper inputs for the expression tree based on the values of the constants
        ValueHolder[] inputHolders = new ValueHolder[inputVars.size()];

        // inputCst is read by position, so it must be at least as long as inputVars and in the
        // same order.
        for (int i = 0; i < inputHolders.length; i++) {
            inputHolders[i] = getConstantValue(inputCst.get(i));
        }

        // Create the expression tree with the correct arguments
        ExpressionTree expressionTree = cstExpression.toExpressionTree(inputIndexes);
        // Connect the value holders.
        ValueHolder vh = expressionTree.connectOutputHolders(inputHolders);
        // Compute the expression.
        expressionTree.compute();
        // Transform the final result as a constant (simplify)
        return planTree.createEvalvariable(constructNewExpressionFromValueHolder(vh, planTree));
    }

    /**
     * Static method to compute the constant expression of a PlanEvalVariable : oldConstantVar
     * @param oldConstantVar evaluation without input variables
     * @return an evalVariable with a node of type CST, declared equivalent to oldConstantVar
     */
    public static PlanEvalVariable computeConstantExpression(PlanEvalVariable oldConstantVar) throws LeSelectException {

        // Create the expression tree with the correct arguments
        ExpressionTree expressionTree = oldConstantVar.getExpression().toExpressionTree(new int[0]);
        // Connect the value holders.
        ValueHolder vh = expressionTree.connectOutputHolders(new ValueHolder[0]);
        // Compute the expression.
        expressionTree.compute();
        // Transform the final result as a constant (simplify)

        int cstType = oldConstantVar.getExpression().getOutputType();
        // A null result becomes a null constant of the expression's output type; a non-null one is
        // stored as its string value.
        Node cstNode = new Node(new Constant(cstType, vh.isNull ? null : vh.stringValue()), Node.CONSTANT);
        cstNode.setResultType(cstType);
        Expression cstExpression = oldConstantVar.getPlanTree().createExpression(cstNode);

        PlanEvalVariable newConstantVar = oldConstantVar.getPlanTree().createEvalVariable(cstExpression);

        // Recorded as equivalent so the plan can use the folded constant in place of the original
        // evaluation.
        oldConstantVar.getPlanTree().addEquivalency(oldConstantVar, newConstantVar);
        return newConstantVar;
    }

    /**
     * Static method to compute a constant term directly
     * @param term is the object allowing to obtain the right-hand side and left-hand side expressions
     * @return a boolean, result of the condition of the term
     */
    public static boolean computeConstantTerm(Term term) throws LeSelectException {
        // Collect the variables of the term (constant evaluations).
        List<PlanVariable> inputCst = new ArrayList<PlanVariable>();
        inputCst.addAll(term.getVariables());

        // Find indexes of variables for each part of the condition.
        int[] leftIndexes = determineIndices(term.getLeftExpression(), inputCst);
        int[] rightIndexes = determineIndices(term.getRightExpression(), inputCst);

        // Now create the proper inputs for the expression tree based on the values of the constants
        ValueHolder[] inputHolders = new ValueHolder[inputCst.size()];
        for (int i = 0; i < inputHolders.length; i++) {
            inputHolders[i] = getConstantValue((PlanEvalVariable) inputCst.get(i));
        }

        // Create the expression tree with the correct arguments
        ExpressionTree expressionTree = term.toExpressionTree(leftIndexes, rightIndexes);
        // Connect the value holders.
        ValueHolder vh = expressionTree.connectOutputHolders(inputHolders);
        // Compute the expression.
        expressionTree.compute();

        // A null (unknown) condition counts as false, as a WHERE filter would drop the row.
        if (vh.isNull) {
            return false;
        }

        return vh.booleanValue();
    }

    /**
     * Static method to compute a constant condition include in a disjunction
     * @param expressionTreeFactory the application factory that can compile the AnalysedExpressionNode condition into a boolean
     * @param node the AnalysedExpressionNode
     * @return a boolean, result of the condition stored in node
     */
    public static boolean computeConstantCondition(ExpressionTreeFactory expressionTreeFactory,
            AnalysedExpressionNode node) throws LeSelectException {
        // Create the expression tree with the correct arguments
        ExpressionTree expressionTree = expressionTreeFactory.createAnalysedExpressionNodeET(node, new int[0]);
        // Connect the value holders.
        ValueHolder vh = expressionTree.connectOutputHolders(new ValueHolder[0]);
        // Compute the expression.
        expressionTree.compute();

        if (vh.isNull) {
            return false;
        }

        return vh.booleanValue();
    }

    private static ValueHolder getConstantValue(PlanEvalVariable cstEval) throws LeSelectException {
        Expression cstExpression = cstEval.getExpression();
        // Create the expression tree with the correct arguments
        ExpressionTree expressionTree = cstExpression.toExpressionTree(new int[0]);
        // Connect the value holders.
        ValueHolder vh = expressionTree.connectOutputHolders(new ValueHolder[0]);
        // Compute the expression.
        expressionTree.compute();
        return vh;
    }

    /**
     * Static method to build a constant node from a value holder containing the result of
     * a computation of an expression
     * @param vh the computed value
     * @param planTree
     * @return the constant node
     */
    private static AnalysedExpressionNode constructNewExpressionFromValueHolder(ValueHolder vh, PlanTree planTree)
            throws LeSelectException {
        // Fill the constant value of the expression as if it was a constant operation node in the ANR
        Node cstExpression = new Node(new Constant(vh.getType(), vh.isNull ? null : vh.stringValue()),
                Node.CONSTANT);
        cstExpression.setResultType(vh.getType());
        return cstExpression;
    }

    /**
     * Static method to init indexes of variables in the evaluation stored in expressions
     */
    private static int[] determineIndices(Expression anExpression, List<PlanVariable> inputVars)
            throws LeSelectException {
        // Each member variable of a value in output makes part of the input variable.
        // We compute the ValueHolder indexes representing them.
        int nbVars = anExpression.countVariables();
        int[] theResult = new int[nbVars];
        for (int indexVars = 0; indexVars < nbVars; indexVars++) {
            // equals-based lookup; the first match in inputVars is used if a variable appears
            // twice.
            int theIndex = inputVars.indexOf(anExpression.getVariable(indexVars));
            if (theIndex < 0) {
                // Reached for any variable absent from inputVars; the error is logged before the
                // internal error is thrown.
                anExpression.getVariable(indexVars);
                TraceLog.Error("Variable not found: " + "Variable is " + anExpression.getVariable(indexVars));
                for (int i = 0; i < inputVars.size(); i++) {
                    PlanVariable inputVar = inputVars.get(i);
                }
                throw NewOptimizerExceptionHelper.internalError("Trying to build an expression tree that needs "
                        + "to access an unavailable variable.");
            }
            theResult[indexVars] = theIndex;
        }
        return theResult;
    }

    /**
     * Creates an artificial evaluation node whose expression is a FakeVariable over planVariable
     * @param planTree
     * @param planVariable
     * @return the variable of the created evaluation node
     * @throws LeSelectException
     */
    public static PlanEvalVariable createFakeEvaluation(PlanTree planTree, PlanVariable planVariable)
            throws LeSelectException {
        FakeVariable fv = new FakeVariable(0, planVariable);
        Node node = new Node(fv, Node.VARIABLE);
        node.setResultType(fv.getType());

        List inputVars = new ArrayList();
        inputVars.add(planVariable);

        EvaluationNode evalNode = planTree.createArtificialEvaluationNode(node, inputVars);

        return evalNode.getVariable();

    }

    /******************************************************
     * Methods to replace variable in the analysedExpressionTree
     ******************************************************/
    /**
     * Method to replace a variable in an expression with another one
     */
    protected static Node replaceInput(Node rootNode, Object inputVar, Node newInput) throws LeSelectException {

        // Replacement if root node itself is the variable
        if (areEqualVar(rootNode, inputVar)) {
            // Returned node replaces the whole expression, so callers must use the return value
            // rather than rootNode.
            return newInput;
        }

        List<Node> nodes = new ArrayList<Node>();
        nodes.add(rootNode);

        while (!nodes.isEmpty()) {
            // Breadth-first walk; only the first matching child is replaced, then the method
            // returns, so later occurrences of the same variable stay unchanged.
            Node aNode = nodes.remove(0);

            for (int i = 0; i < aNode.getNumberOfChildren(); i++) {
                Node currChild = aNode.getChild(i);
                if (currChild != null) {
                    if (areEqualVar(currChild, inputVar)) {
                        // The same newInput instance is placed into the tree; callers wanting
                        // several independent copies must pass a fresh duplicate each time.
                        aNode.setChild(i, newInput);
                        return rootNode;
                    }
                    nodes.add(currChild);
                }
            }
        }

        return rootNode;
    }

    private static boolean areEqualVar(Node inputNode, Object inputVar) {
        if (!inputNode.isSimpleVariable()) {
            return false;
        }
        return inputVar.equals(getVariable(inputNode));
    }

    private static Object getVariable(VariableNodeList vars, int index) {
        if (vars.isAggregateVariable(index)) {
            return vars.getAggregateVariable(index);
        } else if (vars.isAnalyticFunction(index)) {
            return vars.getAnalyticFunction(index);
        } else {
            return vars.getVariable(index);
        }
    }

    // node types: 2 variable, 104 aggregate variable, 111 analytic function
    private static Object getVariable(Node simpleVarNode) {
        // Any other node type yields null, which areEqualVar then treats as no match.
        switch (simpleVarNode.getType()) {
        case Node.VARIABLE:
            return simpleVarNode.getVariable();
        case Node.AGGREGATE:
            return simpleVarNode.getAggregateVariable();
        case Node.ANALYTIC_FUNCTION:
            return simpleVarNode.getAnalyticFunction();
        default:
            return null;
        }
    }

    /**
     * Method to replace an input in an expression and returning a cloned expression, with as a variable newInput
     * The original expression is preserved.
     * @param parentEval
     * @param oldInput
     * @param newInputExpression : the expression replacing oldInput
     * @return the new evaluation variable
     */
    public static PlanEvalVariable replaceInput(PlanEvalVariable parentEval, PlanVariable oldInput,
            Expression newInputExpression) throws LeSelectException {
        Expression parentExp = parentEval.getExpression();
        // Works on a duplicate so the parent evaluation's expression is left as it was.
        Expression newExpression = parentExp.duplicateForEval();

        Node newNode = (Node) newExpression.getAnalysedExpressionNode();

        List<Object> varToReplace = new ArrayList<Object>();
        List<PlanVariable> varsToKeep = new ArrayList<PlanVariable>();

        int nbVar = newExpression.getVariables().size();
        VariableNodeList vars = newNode.getVariables();
        for (int indexVars = 0; indexVars < nbVar; indexVars++) {
            PlanVariable aVar = newExpression.getVariable(indexVars);
            if (oldInput.equals(aVar)) {
                // Collected by VariableNodeList index, since the same plan variable may sit under
                // different entries in the tree.
                varToReplace.add(getVariable(vars, indexVars));
                // The replacement's variables are added once per matching occurrence, so an old
                // input seen twice adds them twice.
                varsToKeep.addAll(newInputExpression.getVariables());
            } else {
                varsToKeep.add(aVar);
            }
        }

        // Now, we can replace all input variables with the new expression.
        // We have to search using variables in the expression node (VariableNodeList index),
        // we do not assume that a single variable everywhere in the tree corresponds to the same index
        for (Object aVar : varToReplace) {
            // A fresh duplicate for each replacement so no two places in the tree share one node.
            Node newInputNode = (Node) (newInputExpression.getAnalysedExpressionNode().duplicateForEval());
            newNode = replaceInput(newNode, aVar, newInputNode);
        }

        vars = newNode.getVariables();

        newExpression.setVariables(varsToKeep);

        PlanEvalVariable newEval = parentEval.getPlanTree().createEvalVariable(newExpression);

        return newEval;
    }

    /**
     * Method to replace the input variable in a disjunction  
     * @param parentDisj : the disjunction
     * @param oldInput : the variable to replace
     * @param newInputExpression : the expression replacing the variable
     * @return the disjunction in which the variable has been replaced by the expression
     */
    public static Disjunction replaceInput(Disjunction parentDisj, PlanVariable oldInput,
            Expression newInputExpression) throws LeSelectException {

        List<Term> terms = new ArrayList<Term>();

        // This one duplicate is shared by every replacement in every term of the disjunction.
        Node newInputNode = (Node) (newInputExpression.getAnalysedExpressionNode().duplicateForEval());

        // check every term that matches the variable
        for (int i = 0; i < parentDisj.countTerms(); i++) {
            Term term = parentDisj.getTerm(i);

            // the variable is in the term
            if (term.getVariables().contains(oldInput)) {

                // The term's condition is duplicated so the original term stays unchanged.
                Node newCond = (Node) term.getConditionalNode().getAnalysedExpressionNode().duplicateForEval();

                // look for the variable in the left expression
                List<PlanVariable> leftVarToKeep = new ArrayList<PlanVariable>();
                int nbLeft = term.getLeftExpression().countVariables();
                VariableNodeList leftVars = term.getLeftExpression().getAnalysedExpressionNode().getVariables();
                for (int k = 0; k < nbLeft; k++) {
                    PlanVariable anInputVar = term.getLeftExpression().getVariable(k);
                    if (!oldInput.equals(anInputVar)) {
                        leftVarToKeep.add(anInputVar);
                    } else {
                        // replace the variable by the new expression
                        newCond = Utils.replaceInput(newCond, getVariable(leftVars, k), newInputNode);
                    }
                }
                // look for the variable in the right expression
                List<PlanVariable> rightVarToKeep = new ArrayList<PlanVariable>();
                int nbRight = term.getRightExpression().countVariables();
                VariableNodeList rightVars = term.getRightExpression().getAnalysedExpressionNode().getVariables();
                for (int k = 0; k < nbRight; k++) {
                    PlanVariable anInputVar = term.getRightExpression().getVariable(k);
                    if (!oldInput.equals(anInputVar)) {
                        rightVarToKeep.add(anInputVar);
                    } else {
                        // replace the variable by the new expression
                        newCond = Utils.replaceInput(newCond, getVariable(rightVars, k), newInputNode);
                    }
                }

                // prepare the new term and his conditional node
                Term newTerm = oldInput.getPlanTree().createTerm(new WhereExpressionNode(newCond), leftVarToKeep,
                        rightVarToKeep);
                terms.add(newTerm);
            } else {
                // keep the term as is, it doesn't match the variable
                terms.add(term);
            }
        }

        // create the new disjunction with the updated terms
        return oldInput.getPlanTree().createDisjunction(terms);

    }
}
