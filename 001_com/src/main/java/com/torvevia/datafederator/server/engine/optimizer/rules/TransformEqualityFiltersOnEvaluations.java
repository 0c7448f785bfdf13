package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.AnalysedExpressionNode;
import com.torvevia.datafederator.server.engine.analyser.Node;
import com.torvevia.datafederator.server.engine.analyser.WhereExpressionNode;
import com.torvevia.datafederator.server.engine.optimizer.ConjunctionHolder;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.EvaluationNode;
import com.torvevia.datafederator.server.engine.optimizer.Expression;
import com.torvevia.datafederator.server.engine.optimizer.FakeVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.Term;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Rule in charge of pushing EvaluationNodes beneath a filter containing equality terms
 */
public class TransformEqualityFiltersOnEvaluations implements InferencePlanRule {

    @Override
    public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie,
            InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy) throws LeSelectException {
        PlanTree planTree = aPlanNode.getPlanTree();

        // The node is cloned so the rewrite works on a copy; the input node and its disjunctions
        // stay as they were, and the clone is the single result returned.
        ConjunctionHolder conjunctionHolder = (ConjunctionHolder) aPlanNode.clone();
        PlanNode result = (PlanNode) conjunctionHolder;
        // only disjunctions made of one equality term are rewritten
        // the other disjunctions are added back unchanged
        int nbDisjunctions = conjunctionHolder.countDisjunctions();
        // Sized from the count taken before the loop empties the holder, so every removed
        // disjunction, rewritten or not, has one slot and keeps its original order.
        Disjunction[] allDisjunctions = new Disjunction[nbDisjunctions];
        int index = 0;
        // Always take index 0 and remove it: the holder shrinks by one each pass, so the loop ends
        // once every disjunction has been moved into allDisjunctions.
        while (conjunctionHolder.countDisjunctions() > 0) {
            Disjunction d = conjunctionHolder.getDisjunction(0);
            conjunctionHolder.removeDisjunction(d);
            allDisjunctions[index] = d;

            if (d.countTerms() == 1) {
                Term t = d.getTerm(0);
                if (t.isEquality()) {
                    Expression lExp = t.getLeftExpression();
                    Expression rExp = t.getRightExpression();

                    PlanVariable leftVariable = null;
                    PlanVariable rightVariable = null;

                    // do nothing if both sides of "=" are simple variables, constants or native expressions
                    if (!(lExp.isSimpleVariable() || lExp.isConstant() || lExp.containsNativeExpression())
                            || !(rExp.isSimpleVariable() || rExp.isConstant() || rExp.containsNativeExpression())) {
                        // A side of the "=" that is neither a simple variable nor a constant is evaluated
                        if (!lExp.isSimpleVariable() && !lExp.isConstant()) {
                            // The evaluated side's own variables become the inputs of the new
                            // EvaluationNode, so the chosen subnode must output all of them.
                            List inputVariables = new ArrayList();
                            inputVariables.addAll(lExp.getVariables());
                            int indexSubnodeToPush = -1;
                            // if there is only one subnode, it is easy to find the variables
                            PlanNode[] subnodes = result.getSubnodes();
                            // With a single subnode no search is made; it is taken as the input
                            // even if it does not output every variable of the expression.
                            if (subnodes.length == 1) {
                                indexSubnodeToPush = 0;
                            } else {
                                // we have to find the subnode whose outputvariables match the variables to be pushed
                                indexSubnodeToPush = getSubnodeToPush(result, inputVariables);
                            }
                            // When no subnode outputs every variable, no EvaluationNode is made
                            // and leftVariable stays null, so the term keeps its original left
                            // side below.
                            if (indexSubnodeToPush != -1) {
                                AnalysedExpressionNode expressionNode = t.getConditionalNode().getLeftExpression();
                                EvaluationNode eval = planTree.createArtificialEvaluationNode(expressionNode,
                                        inputVariables);
                                eval.setLocalization(aPlanNode.getLocalization());
                                // The EvaluationNode is inserted between the filter and that
                                // subnode, so the filter now reads the computed value as a plain
                                // variable.
                                result.insertNodeUnder(eval, indexSubnodeToPush);
                                leftVariable = eval.getVariable();
                            }
                        }

                        // Checked on the same result node the left side may already have changed;
                        // an inserted EvaluationNode takes the subnode's place, so the index
                        // search sees the new child.
                        if (!rExp.isSimpleVariable() && !rExp.isConstant()) {
                            List inputVariables = new ArrayList();
                            inputVariables.addAll(rExp.getVariables());
                            int indexSubnodeToPush = -1;
                            // if there is only one subnode, it is easy to find the variables
                            PlanNode[] subnodes = result.getSubnodes();
                            if (subnodes.length == 1) {
                                indexSubnodeToPush = 0;
                            } else {
                                // we have to find the subnode whose outputvariables match the variables to be pushed
                                indexSubnodeToPush = getSubnodeToPush(result, inputVariables);
                            }
                            if (indexSubnodeToPush != -1) {
                                AnalysedExpressionNode expressionNode = t.getConditionalNode().getRightExpression();
                                EvaluationNode eval = planTree.createArtificialEvaluationNode(expressionNode,
                                        inputVariables);
                                eval.setLocalization(aPlanNode.getLocalization());
                                result.insertNodeUnder(eval, indexSubnodeToPush);
                                rightVariable = eval.getVariable();
                            }
                        }

                        // prepare the term with the new variables (one side can be only a variable already in plan, i.e., not a EvaluationNode variable)
                        // rewrite the Where condition according to newly created EvaluationNodes
                        Node leftExpression = null;
                        Node rightExpression = null;

                        // an evaluated side refers to the EvaluationNode variable through a FakeVariable;
                        // the input variables of each side are kept for the new term
                        List leftInputVariables = new ArrayList();
                        List rightInputVariables = new ArrayList();

                        // A non-null variable means an EvaluationNode was inserted; the side then
                        // becomes a type 2 node over a FakeVariable of that variable, the same
                        // shape createFakeEvaluation builds.
                        if (leftVariable != null) {
                            FakeVariable fv = new FakeVariable(0, leftVariable);
                            leftExpression = new Node(fv, Node.VARIABLE);
                            leftExpression.setResultType(fv.getType());
                            leftInputVariables.add(leftVariable);
                        } else {
                            // keep the original left side of the condition
                            leftExpression = (Node) t.getConditionalNode().getLeftExpression();
                            leftInputVariables.addAll(t.getLeftExpression().getVariables());
                        }
                        if (rightVariable != null) {
                            FakeVariable fv = new FakeVariable(0, rightVariable);
                            rightExpression = new Node(fv, Node.VARIABLE);
                            rightExpression.setResultType(fv.getType());
                            rightInputVariables.add(rightVariable);
                        } else {
                            // keep the original right side of the condition
                            rightExpression = (Node) t.getConditionalNode().getRightExpression();
                            rightInputVariables.addAll(t.getRightExpression().getVariables());
                        }

                        // Node type 70 with two children rebuilds the condition over the possibly
                        // replaced sides; its result type is set to 2, as for the original term's
                        // boolean.
                        Node whereNode = new Node(Node.EQUAL, leftExpression,
                                rightExpression);
                        whereNode.setResultType(WrapperTypes.BOOLEAN);

                        WhereExpressionNode whereExpressionNode = new WhereExpressionNode(whereNode);

                        // The new term's input lists hold either the single EvaluationNode
                        // variable or the side's original variables, matching the expression built
                        // for each side.
                        Term newTerm = planTree.createTerm(whereExpressionNode, leftInputVariables,
                                rightInputVariables);

                        List terms = new ArrayList();
                        terms.add(newTerm);
                        Disjunction newDisjunction = planTree.createDisjunction(terms);
                        // keep this new disjunction instead of the previous
                        allDisjunctions[index] = newDisjunction;

                    }
                }
            }

            // Incremented for every disjunction, rewritten or not, so slot index always matches
            // the position the disjunction was removed from.
            index++;
        }

        // add again all disjunctions
        for (int i = 0; i < allDisjunctions.length; i++) {
            // Disjunctions are added back in their original order; rewritten slots hold the new
            // single-term disjunction instead.
            conjunctionHolder.addDisjunction(allDisjunctions[i]);
        }

        // Marking the rule as applied on the result is what stops the engine from firing it again
        // on the same node.
        result.markApplied(this);
        return new PlanNode[] { result };
    }

    /**
     * Method that checks that the node is a ConjunctionHolder located on a site whose first
     * single-term equality disjunction has variables and no native expression
     */
    @Override
    public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException {
        if (!(aPlanNode instanceof ConjunctionHolder)) {
            return null;
        }

        ConjunctionHolder theFilterNode = (ConjunctionHolder) aPlanNode;

        if (!(aPlanNode.getLocalization().getIsSite())) {
            return null;
        }

        // only terms with equality
        if (theFilterNode.countDisjunctions() > 0) {
            // Only the first single-term equality disjunction decides: the method returns on it
            // either way, and later equalities are never checked.
            for (int i = 0; i < theFilterNode.countDisjunctions(); i++) {
                Disjunction d = theFilterNode.getDisjunction(i);
                // only terms with 1 term equality
                if (d.countTerms() == 1) {
                    Term t = d.getTerm(0);
                    if (t.isEquality()) {
                        Expression left = t.getLeftExpression();
                        Expression right = t.getRightExpression();

                        // Rejected when neither side has a variable, or when either side holds a
                        // native expression; activate also leaves such sides untouched.
                        if (left.getVariables().isEmpty() && right.getVariables().isEmpty()
                                || left.containsNativeExpression() || right.containsNativeExpression()) {
                            return null;
                        }
                        return new DefaultInferenceRuleCookie();
                    }
                }
            }
        }

        return null;
    }

    @Override
    public String getName() {
        return "TransformEqualityFiltersOnEvaluations";
    }

    /**
     * Method returning the index of the first subnode whose outputs contain all the variables, -1 if none
     */
    private int getSubnodeToPush(PlanNode aPlanNode, List vars) throws LeSelectException {
        PlanNode[] subnodes = aPlanNode.getSubnodes();
        for (int i = 0; i < subnodes.length; i++) {
            List subOutputsVars = subnodes[i].getOutputVariables();
            // containsAll on an empty list is true, so a constant-free expression with no
            // variables would pick subnode 0.
            if (subOutputsVars.containsAll(vars)) {
                return i;
            }
        }
        return -1;
    }
}
