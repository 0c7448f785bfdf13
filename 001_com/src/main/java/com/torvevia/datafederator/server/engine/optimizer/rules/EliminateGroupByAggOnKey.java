/*
 * Drops a group-by aggregation whose grouping variables form a key of its input, so that each
 * group holds one row. activate checks for that key with hasKey and then works on a clone. Each
 * aggregate is mapped to a per-row expression or to its own input variable, and the needed
 * evaluation nodes are stacked over the input. The plan tree is then told that each aggregate
 * variable equals its new value. The rewrite is abandoned when neither the aggregate's
 * localization nor its parent's can run the evaluations.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.optimizer.CapabilitiesChecker;
import com.torvevia.datafederator.server.engine.optimizer.EvaluationNode;
import com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.PlanAggregatVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.List;

public class EliminateGroupByAggOnKey implements InferencePlanRule {

    private static class EliminateGroupByAggOnKeyCookie implements InferenceCookie {
    }

    public String getName() {
        return "EliminateGroupByAggOnKey";
    }

    public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException {
        // Candidate keys are invalidated on every node passed in, whether or not it matches,
        // before the type test.
        aPlanNode.invalidateCandidateKeys();
        if (aPlanNode instanceof GroupByAggregateNode) {
            return new EliminateGroupByAggOnKeyCookie();
        }
        return null;
    }

    @SneakyThrows
    public PlanNode[] activate(final PlanNode aPlanNode, final InferenceCookie aCookie, final InferenceEngine inferenceEngine,
            final InferenceStrategy inferenceStrategy) throws LeSelectException {

        GroupByAggregateNode aggNode = (GroupByAggregateNode) aPlanNode;
        PlanNode subnode = aggNode.getSubnode();
        List groupByVars = new ArrayList();
        groupByVars.addAll(aggNode.getGroupByVariables());
        if (!subnode.hasKey(groupByVars, new ArrayList())) {
            // Without a key, a group can hold several rows, so the aggregation must stay; the node
            // is marked applied and nothing is returned.
            aPlanNode.markApplied(this);
            return null;
        }

        final PlanNode parentNode = aggNode.getParent();
        final Localization upperLocale = parentNode.getLocalization();
        // The rewrite works on a clone, and eliminateAggWithGroupByKey never changes the aggregate
        // node it is given, so the original stays as it was if the rewrite returns null.
        GroupByAggregateNode aggCopy = (GroupByAggregateNode) aggNode.clone();
        PlanNode newNode = eliminateAggWithGroupByKey(aggCopy, upperLocale);
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("AFTER ELIMINATION" + newNode);
        }
        // Null means that no localization could host the evaluations, so the plan is left as it
        // is.
        if (newNode == null) {
            return null;
        }
        newNode.markApplied(this);
        return new PlanNode[] { newNode };
    }

    /**
     * Returns the top of the new chain, or the subnode itself when no aggregate needs an
     * evaluation. For example, if aggregate a1 needs evaluation e1 and a2 needs none, the chain is
     * e1 over the subnode, and a1 and a2 become equal to e1's variable and to a2's input.
     */
    private PlanNode eliminateAggWithGroupByKey(GroupByAggregateNode aggNode, Localization upperLocale) throws LeSelectException {
        PlanTree planTree = aggNode.getPlanTree();
        PlanNode subnode = aggNode.getSubnode();
        List outputVars = subnode.getOutputVariables();
        List aggregates = aggNode.getAggregateVariables();
        List inputAggregates = new ArrayList();
        List intermediateEvaluationNodes = new ArrayList();
        for (int aggI = 0; aggI < aggregates.size(); aggI++) {
            PlanAggregatVariable aggVar = (PlanAggregatVariable) aggregates.get(aggI);
            PlanVariable inputVar = aggVar.getInputVariable();
            // The aggregate's input is replaced by the equal variable among the subnode's outputs,
            // so the new expressions read the subnode's columns.
            inputVar = inputVar.searchEqualVariable(outputVars);
            PlanVariable newAggInputVar = null;
            int aggFunction = aggVar.getAggregateFunction();

            // Null means the aggregate over one row is its input value itself, so the input
            // variable is used directly.
            EvaluationNode initialEvalNode = computeSingleValueAggregate(aggFunction, inputVar, planTree);
            if (initialEvalNode != null) {
                newAggInputVar = initialEvalNode.getVariable();
                inputAggregates.add(newAggInputVar);
                intermediateEvaluationNodes.add(initialEvalNode);
            } else {
                newAggInputVar = inputVar;
                inputAggregates.add(inputVar);
            }
        }
        Localization localeToPushEvals = null;

        Localization locale = aggNode.getLocalization();
        // The aggregate's own localization is tried first and then the parent's; if neither
        // accepts every evaluation, the rewrite gives up.
        if (canPushEvaluationsOn(intermediateEvaluationNodes, locale)) {
            localeToPushEvals = locale;
        }
        if (localeToPushEvals == null && canPushEvaluationsOn(intermediateEvaluationNodes, upperLocale)) {
            localeToPushEvals = upperLocale;
        }
        if (localeToPushEvals == null) {
            return null;
        }

        PlanNode newNode = aggNode.getSubnode();
        // Each evaluation is placed over the previous one, starting from the subnode, so the last
        // one built becomes the top that is returned.
        for (int i = 0; i < intermediateEvaluationNodes.size(); i++) {
            EvaluationNode evalNode = (EvaluationNode) intermediateEvaluationNodes.get(i);
            evalNode.setIthSubnode(newNode, 0);
            evalNode.setLocalization(localeToPushEvals);
            newNode = evalNode;
        }
        for (int i = 0; i < aggregates.size(); i++) {
            PlanAggregatVariable aggVar = (PlanAggregatVariable) aggregates.get(i);
            PlanVariable inputVar = (PlanVariable) inputAggregates.get(i);
            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("ADD Equivalency FOR Agg " + aggVar + " BETWEEN " + inputVar);
            }
            // Each aggregate variable is declared equivalent to the variable at the same index in
            // inputAggregates, since both lists are built in the same order.
            planTree.addEquivalency(aggVar, inputVar);
        }
        return newNode;

    }

    /**
     * Returns true for a null or empty list, and for a site localization, where no checker is
     * built. Otherwise every evaluation must pass a checker built from the wrapper's capabilities
     * and from the comparison and sort collations of the first evaluation's plan tree.
     */
    private boolean canPushEvaluationsOn(List evaluations, Localization locale) throws LeSelectException {
        if (evaluations == null || evaluations.size() == 0) {
            return true;
        }
        CapabilitiesChecker checker = null;
        if (!locale.getIsSite()) {
            PlanNode aPlanNode = (PlanNode) evaluations.get(0);
            checker = new CapabilitiesChecker(locale.getWrapperCapabilities(), aPlanNode.getPlanTree().getCompCollation(), aPlanNode
                    .getPlanTree().getSortCollation());
        }
        if (checker != null && evaluations.size() > 0) {
            for (int i = 0; i < evaluations.size(); i++) {
                EvaluationNode evalNode = (EvaluationNode) evaluations.get(i);
                if (!checker.canDoEvaluation(evalNode)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A result of -1 means no single-value function exists. A cast is then built only if the
     * aggregate changes the input type and a cast function exists; otherwise null is returned.
     */
    private EvaluationNode computeSingleValueAggregate(int aggFunction, PlanVariable inputVar, PlanTree planTree) throws LeSelectException {
        EvaluationNode initialEvalNode = null;
        int equivalentFunction = AggregateFunction.getEquivalentFunctionOnSingleValue(aggFunction);
        if (equivalentFunction != -1) {
            List inputVars = new ArrayList();
            inputVars.add(inputVar);
            initialEvalNode = planTree.createEvaluationNode(equivalentFunction, inputVars);
        } else if (AggregateFunction.getResultType(aggFunction, inputVar.getType()) != inputVar.getType()) {
            int castFunction = AggregateFunction.getCastFunction(aggFunction, inputVar.getType());
            if (castFunction != -1) {
                List inputVars = new ArrayList();
                inputVars.add(inputVar);
                initialEvalNode = planTree.createEvaluationNode(castFunction, inputVars);
            }
        }
        return initialEvalNode;
    }
}
