/*
 * Removes a sort on a site by pushing the requested order into the node below it. This happens
 * only when that subtree can produce the order of every key under the plan's comparison collation.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.OrderByNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * 
 * Order Pushing to site.
 * 
*/
public class EliminateOrderByNodeRule implements InferencePlanRule {

    private static class EliminateOrderByNodeCookie implements InferenceCookie {
    }

    public final String getName() {
        return "EliminateOrderByNodeRule";
    }

    /**
     * Matches only order-by nodes that run on a site, and only while order-based optimization is
     * switched on.
     */
    public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException {
        boolean isActive = aPlanNode.getPlanTree().getOptimizerParameters().getOrderBasedOptimization();
        if (isActive && aPlanNode.getLocalization().getIsSite()) {
            if (aPlanNode instanceof OrderByNode) {
                return new EliminateOrderByNodeCookie();
            }
        }
        return null;
    }

    /**
     * A negative entry means that key's order cannot be produced; an empty array gives true.
     */
    private boolean supportAllOrders(int[] result) {
        boolean res = true;
        for (int i = 0; i < result.length; i++) {
            res &= result[i] >= 0;
        }
        return res;
    }

    public PlanNode[] activate(PlanNode aPlanNode, final InferenceCookie aCookie, final InferenceEngine inferenceEngine,
            final InferenceStrategy inferenceStrategy) throws LeSelectException {
        OrderByNode orderByNode = (OrderByNode) aPlanNode;
        PlanVariable[] keys = orderByNode.getKeys();
        int[] orders = orderByNode.getKeysOrder();
        // A sort under a collation other than the plan tree's comparison collation is left alone,
        // and the node is not marked applied.
        if (!orderByNode.getCollation().equals(aPlanNode.getPlanTree().getCompCollation())) {
            return null;
        }
        PlanNode subnode = orderByNode.getSubnode();
        int[] result = subnode.canProduceOrder(keys, orders);
        if (!supportAllOrders(result)) {
            aPlanNode.markApplied(this);
            return null;
        }
        // pushOrder returns the subtree that replaces the order-by node itself.
        PlanNode theResult = subnode.pushOrder(keys, orders);
        return new PlanNode[] { theResult };
    }

}
