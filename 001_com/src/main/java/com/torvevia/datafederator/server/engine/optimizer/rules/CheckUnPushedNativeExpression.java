/*
 * Walks a plan tree from the root to handle native expressions. In a non-local node, an evaluation
 * node or conjunction disjunction that contains a native expression and is marked additional is
 * removed, and the walk goes no deeper. In a local node, a native expression found in the
 * evaluation expression or in any disjunction term raises CANNOT_PUSH_NATIVE_EXPRESSION with the
 * expression text and its source. Local nodes that pass have their subnodes checked recursively,
 * depth first.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.QueryException;
import com.torvevia.datafederator.server.engine.analyser.Node;
import com.torvevia.datafederator.server.engine.analyser.ParsedNativeExpression;
import com.torvevia.datafederator.server.engine.optimizer.ConjunctionHolder;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.EvaluationNode;
import com.torvevia.datafederator.server.engine.optimizer.NodeType;
import com.torvevia.datafederator.server.engine.optimizer.PipeNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.Term;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * This inference rule drops additional native expressions from non-local nodes
 * and fails when a local node still contains a native expression
 * 
 */
public class CheckUnPushedNativeExpression implements InferencePlanRule {

    /**
     * Recursive check on the plan node
     * @param node the node to check
     * @throws LeSelectException
     */
    public void check(PlanNode node) throws LeSelectException {
        // Non-local branch: removes the droppable parts, then returns without visiting subnodes.
        if (!node.isLocal()) {
            // evaluation node
            if (node.getNodeType() == NodeType.EVALUATION) {
                EvaluationNode eval = (EvaluationNode) node;
                if (eval.getExpression().containsNativeExpression() &&
                    eval.getExpression().isAdditional()) {
                    // The evaluation node is replaced in the plan by its own subnode.
                    eval.replaceNode(eval.getSubnode());
                }
            }
            else if (node instanceof ConjunctionHolder) {
                ConjunctionHolder conjunction = (ConjunctionHolder) node;
                for (int i = 0; i < conjunction.countDisjunctions(); i++) {
                    Disjunction disjunction = conjunction.getDisjunction(i);
                    if (disjunction.containsNativeExpression() &&
                        disjunction.isAdditional()) {
                        conjunction.removeDisjunction(disjunction);
                        // Steps back after a removal so the disjunction that shifted into index i
                        // is checked too. Example: with [d0,d1,d2] and d1 removed, i returns to 1
                        // and examines the former d2. The loop re-reads countDisjunctions on each
                        // pass.
                        i--;
                    }
                }
                // A conjunction emptied this way is replaced by its subnode only if it is a
                // PipeNode. Other holders remain with zero disjunctions.
                if (conjunction.countDisjunctions() == 0) {
                    if (node instanceof PipeNode) {
                        node.replaceNode(((PipeNode) node).getSubnode());
                    }
                }
            }
            // sub nodes of a non-local node are not checked
            return;
        }
        else {
            // evaluation node
            if (node.getNodeType() == NodeType.EVALUATION) {
                EvaluationNode eval = (EvaluationNode) node;
                if (eval.getExpression().containsNativeExpression()) {
                    Node expr = (Node) eval.getExpression()
                        .getAnalysedExpressionNode();
                    ParsedNativeExpression nativeExpression = getNativeExpression(expr);
                    // The evaluation case reports getSource(), while the conjunction case below
                    // reports getDataSourceID().
                    throw new QueryException("CANNOT_PUSH_NATIVE_EXPRESSION",
                        nativeExpression.getNativeExpressionString(),
                        nativeExpression.getSource());
                }
            }
            // conjunction node: stop at the first native expression found in
            // the terms of its disjunctions
            else if (node instanceof ConjunctionHolder) {
                ConjunctionHolder conjunction = (ConjunctionHolder) node;
                ParsedNativeExpression nativeExpression = null;
                // The labelled break leaves both loops at the first native expression found. Terms
                // are scanned left side then right side, in disjunction order.
                DISJUNCTION_FOR : for (int i = 0, disjCount = conjunction
                    .countDisjunctions(); i < disjCount; i++) {
                    Disjunction disjunction = conjunction.getDisjunction(i);
                    for (int j = 0, termCount = disjunction.countTerms(); j < termCount; j++) {
                        Term term = disjunction.getTerm(j);
                        // checking left expression
                        Node left = (Node) term.getLeftExpression()
                            .getAnalysedExpressionNode();
                        nativeExpression = getNativeExpression(left);
                        if (nativeExpression != null) {
                            break DISJUNCTION_FOR;
                        }
                        // checking right expression
                        Node right = (Node) term.getRightExpression()
                            .getAnalysedExpressionNode();
                        nativeExpression = getNativeExpression(right);
                        if (nativeExpression != null) {
                            break DISJUNCTION_FOR;
                        }
                    }
                }
                if (nativeExpression != null) {
                    throw new QueryException(
                        "CANNOT_PUSH_NATIVE_EXPRESSION",
                        nativeExpression.getNativeExpressionString(),
                        nativeExpression.getDataSourceID());
                }
            }
        }
        // checking all sub nodes
        PlanNode[] children = node.getSubnodes();
        for (PlanNode child : children) {
            check(child);
        }
    }

    /**
     * Check the specified node definition and its children to find out if the node
     * contains a ParsedNativeExpression
     * @param input the node to check
     * @return the found value or null if there is no ParsedNativeExpression to
     *         return
     */
    private ParsedNativeExpression getNativeExpression(Node input) {
        // 121 is the native expression node type
        if (input.getType() == Node.NATIVE_EXPRESSION) {
            return (ParsedNativeExpression) input.getObject();
        }
        else {
            int count = input.getNumberOfChildren();
            for (int i = 0; i < count; i++) {
                ParsedNativeExpression nativeExpression = getNativeExpression(input
                    .getChild(i));
                if (nativeExpression != null) {
                    return nativeExpression;
                }
            }
        }
        return null;
    }

    public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie,
        InferenceEngine aInferenceEngine, InferenceStrategy aStrategy)
        throws LeSelectException {
        // Always returns null: the rule changes the plan in place and reports problems by
        // exception.
        check(aPlanNode);
        return null;
    }

    public InferenceCookie doesFilter(PlanNode aPlanNode)
        throws LeSelectException {
        // Only the root qualifies, since check recurses from there.
        if (aPlanNode.isRoot()) {
            return new DefaultInferenceRuleCookie();
        }
        else {
            return null;
        }
    }

    public String getName() {
        return CheckUnPushedNativeExpression.class.getSimpleName();
    }
}
