/*
 * Places an order-by node beneath each analytic partition-by node that is localized on a site. The
 * order-by uses the partition keys, their sort orders and the plan tree's comparison collation.
 * doesFilter selects partition-by nodes, and activate performs the insertion.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.AnalyticPartitionByNode;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.OrderByNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * add an order by under the partition by to compute the analytic function
 * only if the partition by is localized on a site
 *
 */
public class InsertOrderByNodeFromPartitionByNode implements InferencePlanRule {

    /**
     * Carries no data; a non-null instance only signals that doesFilter matched.
     */
    private static class InsertOrderByNodeFromPartitionByNodeCookie implements InferenceCookie {
        InsertOrderByNodeFromPartitionByNodeCookie() {
        }
    }

    /**
     * Constructor.
     */
    public InsertOrderByNodeFromPartitionByNode() {
    }

    /**
     * @return Our name.
     */
    @Override
    public final String getName() {
        return "InsertOrderByNodeFromPartionByNode";
    }

    /** 
     * @see InferencePlanRule#doesFilter(PlanNode)
     */
    @Override
    public InferenceCookie doesFilter(PlanNode aPlanNode)
        throws LeSelectException {
        InferenceCookie theResult = null;

        if (aPlanNode instanceof AnalyticPartitionByNode) {
            theResult = new InsertOrderByNodeFromPartitionByNodeCookie();
        }
        return theResult;
    }

    /** 
     * @see InferencePlanRule#activate(PlanNode, InferenceCookie, InferenceEngine, InferenceStrategy)
     */
    @Override
    public PlanNode[] activate(
        final PlanNode aPlanNode,
        final InferenceCookie aCookie,
        final InferenceEngine inferenceEngine,
        final InferenceStrategy inferenceStrategy
    ) throws LeSelectException {
        // Marking happens first, so the rule is recorded as applied to the node even when the
        // non-site case below returns null.
        aPlanNode.markApplied(this);
        PlanNode[] theResult = null;
        Localization locale = aPlanNode.getLocalization();
        // Returning null here leaves a partition-by node that is not on a site without an order-by
        // node.
        if (!locale.getIsSite()) {
            return theResult;
        }
        final AnalyticPartitionByNode partitionByNode = (AnalyticPartitionByNode) aPlanNode;
        final PlanTree planTree = aPlanNode.getPlanTree();
        // The keys and orders come directly from the partition-by node, so the sort follows the
        // partition keys and their directions.
        final OrderByNode newOrderNode =
            planTree.createOrderByNode(
                partitionByNode.getKeys(),
                partitionByNode.getOrders(),
                aPlanNode.getPlanTree().getCompCollation());
       // Index 0 is passed as the child position for the insertion, and the partition-by node
       // itself is then returned as the result.
       aPlanNode.insertNodeUnder(newOrderNode, 0);

        return new PlanNode[] {aPlanNode};
    }
}
