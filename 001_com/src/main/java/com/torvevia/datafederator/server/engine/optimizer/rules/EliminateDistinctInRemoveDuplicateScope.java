/*
 * Removes duplicate elimination where it has no effect. doesFilter picks distinct nodes and
 * duplicate-removing unions, and activate replaces them only when the node lies in a subtree that
 * does not care about duplicates.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.SetOperationNode;
import com.torvevia.datafederator.server.engine.optimizer.DistinctNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.UnionNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

public class EliminateDistinctInRemoveDuplicateScope implements InferencePlanRule {
    public String getName() {
        return "EliminateDistinctInRemoveDuplicateScope";
    }

    private static class EliminateDistinctInRemoveDuplicateScopeCookie implements InferenceCookie {
    }

    public InferenceCookie doesFilter(final PlanNode aPlanNode) throws LeSelectException {
        // set node type 2 is the duplicate-removing union
        if (!(aPlanNode instanceof DistinctNode)
                && !(aPlanNode instanceof UnionNode && ((UnionNode) aPlanNode).getSetNodeType() == SetOperationNode.UNION_DISTINCT)) return null;
        return new EliminateDistinctInRemoveDuplicateScopeCookie();
    }

    public PlanNode[] activate(final PlanNode aPlanNode, InferenceCookie aCookie, final InferenceEngine inferenceEngine, final InferenceStrategy inferenceStrategy) throws LeSelectException {
        // Outside a duplicate-insensitive subtree the duplicates would reach the result, so the
        // node is kept and null is returned for both node kinds.
        if (aPlanNode.isInADuplicateInsensitiveSubTree()) {
            if (aPlanNode instanceof DistinctNode) {
                final DistinctNode distinctNode = (DistinctNode) aPlanNode;
                // The distinct node's single input stands in for it, which drops the duplicate
                // removal.
                return new PlanNode[] { distinctNode.getSubnode() };
            } else if (aPlanNode instanceof UnionNode) {
                final PlanTree planTree = aPlanNode.getPlanTree();
                final UnionNode unionDistinctNode = (UnionNode) aPlanNode;
                // A fresh union node from the plan tree receives the same branches, so the inputs
                // are reused and only the duplicate-removing node is swapped out.
                final UnionNode unionAllNode = planTree.createUnionNode();
                unionAllNode.setSubnodes(unionDistinctNode.getSubnodes());
                return new PlanNode[] { unionAllNode };
            }
        }
        return null;
    }
}
