package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.SetOperationNode;
import com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.UnionNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.Vector;

/**
 * Rewrite the local UNION DISTINCT node into a UNION ALL de-duplicated by a GBA.
 */
public class TransformUnionDistinct implements InferencePlanRule {

    @Override
    public String getName() {
        return "TransformUnionDistinct";
    }

    private static class TransformUnionDistinctCookie implements InferenceCookie {
        TransformUnionDistinctCookie() {
        }
    }

    @Override
    public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException {
        Localization locale = aPlanNode.getLocalization();
        // set node type 2: union distinct
        if (locale.isLocal() && aPlanNode instanceof UnionNode
                && ((UnionNode) aPlanNode).getSetNodeType() == SetOperationNode.UNION_DISTINCT) {
            return new TransformUnionDistinctCookie();
        }
        return null;
    }

    @Override
    public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie, InferenceEngine inferenceEngine,
            InferenceStrategy inferenceStrategy) throws LeSelectException {
        PlanTree planTree = aPlanNode.getPlanTree();
        UnionNode unionDistinctNode = (UnionNode) aPlanNode;

        // Create UNION ALL node, as a subnode child of the new DISTINCT node
        UnionNode unionAllNode = planTree.createUnionNode();
        // The UNION ALL takes over the same subnodes; the original distinct node is not kept in
        // the returned plan.
        unionAllNode.setSubnodes(unionDistinctNode.getSubnodes());

        // Create de-duplication node = group by set of all output union variable
        Vector distinctKeys = unionAllNode.getOutputVariables();
        // The empty Vector is the aggregate list; distinctKeys are the group-by keys.
        GroupByAggregateNode distinctNode = planTree.createGroupByAggregateNode(new Vector(), distinctKeys);
        distinctNode.setSubnode(unionAllNode);

        return new PlanNode[] { distinctNode };
    }

}
