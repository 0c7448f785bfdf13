/*
 * Rebuilds a filter or nested-loop join that sits at a site localization. The result is a new join
 * tree, with evaluation nodes stacked over it and one filter holding the collected disjunctions on
 * top. getPSNLJOperands gathers the joins, operands, evaluations and disjunctions below the node
 * into four lists, and activate reassembles them. The joins it creates and the new filter are
 * marked as applied by this rule, so it does not fire on them again. It returns null when there
 * are no operands, no disjunctions, or when a filter would come back unchanged.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.ConjunctionHolder;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.EvaluationNode;
import com.torvevia.datafederator.server.engine.optimizer.FilterNode;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.NLJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;

public class ReorganizeAsPSNLJRule extends PsjRule implements InferencePlanRule {

    @Override
    public String getName() {
        return "ReorganizeAsPSNLJRule";
    }

    private static class ReorganizeAsPSNLJRuleCookie implements InferenceCookie {
    }

    public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException {
        // Only filters and nested-loop joins qualify, and only when their localization is a site.
        if ((aPlanNode instanceof FilterNode) || (aPlanNode instanceof NLJoinNode)) {
            Localization locale = aPlanNode.getLocalization();
            if (locale.getIsSite()) {
                return new ReorganizeAsPSNLJRuleCookie();
            }
        }
        return null;
    }

    public PlanNode[] activate(
        PlanNode aPlanNode,
        InferenceCookie aCookie,
        InferenceEngine inferenceEngine,
        InferenceStrategy inferenceStrategy)
        throws LeSelectException {

        Localization locale = aPlanNode.getLocalization();
        List nlJoins = new ArrayList();
        List operands = new ArrayList();
        List evaluations = new ArrayList();
        List disjunctions = new ArrayList();

        // The cast relies on both accepted node types implementing ConjunctionHolder. The count is
        // taken before collecting so it can be compared with the collected disjunctions below.
        int nbDisj = ((ConjunctionHolder) aPlanNode).countDisjunctions();
        getPSNLJOperands(locale, aPlanNode, nlJoins, operands, evaluations, disjunctions);
        PlanNode result = null;
        // nothing to reorganize without operands and disjunctions
        if (operands.size() == 0 || disjunctions.size() == 0) {
            return null;
        }
        // For a filter, collecting exactly as many disjunctions as it already holds makes the rule
        // decline. For example, a filter with 2 disjunctions and 2 collected returns null, while 3
        // collected goes ahead.
        if ((aPlanNode instanceof FilterNode) && (disjunctions.size() == nbDisj)) {
            return null;
        }
        PlanTree planTree = aPlanNode.getPlanTree();

        // Two or more operands need a join tree; a single operand is used directly as the base.
        if (operands.size() >= 2) {
            List createdNLJoins = new ArrayList();
            result = buildNewJoinTree(locale, operands, planTree, createdNLJoins);
            for (int i = 0; i < createdNLJoins.size(); i++) {
                PlanNode plnode = (PlanNode) createdNLJoins.get(i);

                // Mark the created join as already handled by this rule
                plnode.markApplied(this);
            }

        } else {
            result = (PlanNode) operands.get(0);
        }
        // Walking backwards leaves the first collected evaluation outermost: [e1, e2] becomes e1
        // over e2 over the base.
        for (int i = evaluations.size() - 1; i >= 0; i--) {
            EvaluationNode evalNode = (EvaluationNode) evaluations.get(i);
            evalNode.setSubnode(result);
            result = evalNode;
        }

        // Always true here, since the empty case returned earlier. The first disjunction seeds the
        // filter and the others are appended in order.
        if (disjunctions.size() > 0) {
            FilterNode newFilter = planTree.createFilterNode((Disjunction) disjunctions.get(0));
            for (int i = 1; i < disjunctions.size(); i++) {
                newFilter.addDisjunction((Disjunction) disjunctions.get(i));
            }
            // The new filter keeps the original node's localization.
            newFilter.setLocalization(locale);
            newFilter.setSubnode(result);
            result = newFilter;
            newFilter.markApplied(this);
        }
        return new PlanNode[] { result };
    }
}
