/*
 * Selects plan nodes where an ordered transformation is enabled, possible and worth doing, then
 * asks the subtree to produce the needed sort order and pushes that order into a copy of the node.
 * doesFilter only checks conditions; activate computes the order keys, checks with canProduceOrder
 * that every key can be ordered, and returns the transformed clone. When no keys exist or some
 * order is unsupported, the node is marked applied and null is returned.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.Arrays;

/**
 * Rule made to select a subtree, and call the transformation qualify on it
 *
 */
public class DoOrderedTransformationRule implements InferencePlanRule {

    private static class DoOrderedTransformationCookie implements
            InferenceCookie {
    }

    /**
     * Returns the name of the rule.
     *
     * @return the name of the rule
     */
    public final String getName() {
        return "DoOrderedTransformationRule";
    }

    /**
     * calls the method to decide if the transformation can be pushed on this
     * node
     */
    public InferenceCookie doesFilter(PlanNode aPlanNode)
            throws LeSelectException {

        // Candidate keys are invalidated on every node tested, whether or not the rule then
        // matches.
        aPlanNode.invalidateCandidateKeys();
        boolean isActive = aPlanNode.getPlanTree()
                .getOptimizerParameters().getOrderBasedOptimization();
        // All five conditions must hold: the optimizer option is on, the node runs at a site, it
        // has an ordered transformation, it is not already ordered, and the transformation is
        // judged profitable.
        if (isActive && aPlanNode.getLocalization().getIsSite()
                && aPlanNode.hasOrderedTransformation()
                && ! aPlanNode.getIsOrdered()
                && aPlanNode.isOrderedTransformationProfitable()) {
            return new DoOrderedTransformationCookie();
        }

        return null;
    }

    /**
     * True when every entry is zero or more; an empty array also gives true.
     */
    private boolean supportAllOrders(int[] result) {
        boolean res = true;

        for(int i = 0; i < result.length; i++) {
            res &= (result[i] >= 0);
        }

        return res;
    }

    /**
     * realizes the transformation
     */
    public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie,
            InferenceEngine inferenceEngine, InferenceStrategy aInferenceStrategy)
            throws LeSelectException {

        PlanVariable[] keys = aPlanNode.getOrderKeysForOrderedTransformation();

        if(keys == null) {
            // Marking the node applied before giving up with null.
            aPlanNode.markApplied(this);
            return null;
        }
        int[] orders = new int[keys.length];
        Arrays.fill(orders, 0);

        // Each result entry corresponds to one key; a negative value marks an order the subtree
        // cannot provide, e.g. [0, -1] fails the check below.
        int[] result = aPlanNode.canProduceOrder(keys, orders);

        if (TraceLog.S.wouldTrace()) {
            StringBuffer sb = new StringBuffer();
            sb.append("RESULTCPO[");
            for (int i = 0; i < result.length; i++) {
                sb.append(" " + result[i] + " ");
            }
            sb.append("]");
            TraceLog.S(sb.toString());
        }
        if(!supportAllOrders(result)) {
            aPlanNode.markApplied(this);
            return null;
        }

        // The transformation is done on a clone, so aPlanNode is left as it was and the returned
        // node is the one carrying the pushed order.
        final PlanNode newPlanNode = (PlanNode) aPlanNode.clone();
        final PlanNode theResult = newPlanNode.pushOrder(keys, result);
        return new PlanNode[] {theResult};
   }

}
