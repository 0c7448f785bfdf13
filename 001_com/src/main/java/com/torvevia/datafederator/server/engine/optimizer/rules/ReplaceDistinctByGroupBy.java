/*
 * Rewrites a DISTINCT node as a group-by node that has no aggregate variables and groups by the
 * distinct keys. When the localization is not local, the site's wrapper capabilities must allow
 * grouping on those keys; otherwise null is returned and the plan is left as it was. If the child
 * is already a group-by whose grouping variables include every key, that group-by is skipped and
 * the new node reads from its input instead.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.CapabilitiesChecker;
import com.torvevia.datafederator.server.engine.optimizer.DistinctNode;
import com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.List;
import java.util.Vector;

/**
 * Rule that transforms a DISTINCT node into a GROUPBY NODE
 */
public class ReplaceDistinctByGroupBy implements InferencePlanRule {

    public final String getName() {
        return "ReplaceDistinctByGroupBy";
    }

    /**
     * Find DistinctNodes
     */
    public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException {

        if (aPlanNode instanceof DistinctNode) {
            return new ReplaceDistinctByGroupByCookie();
        }

        return null;
    }

    public PlanNode[] activate(
        PlanNode aPlanNode,
        InferenceCookie aCookie,
        InferenceEngine inferenceEngine,
        InferenceStrategy inferenceStrategy)
        throws LeSelectException {
        DistinctNode distinctNode = (DistinctNode) aPlanNode;
        PlanTree planTree = distinctNode.getPlanTree();
        Localization distinctLocale = distinctNode.getLocalization();
        // A local localization needs no capability check; only remote sites are tested against
        // their wrapper capabilities and the plan tree's comparison and sort collations.
        if (!distinctLocale.isLocal()) {
            // check if the site can do groupby or not
            CapabilitiesChecker checker =
                new CapabilitiesChecker(
                    distinctLocale.getWrapperCapabilities(),
                    planTree.getCompCollation(),
                    planTree.getSortCollation());

            if (!checker.canDoGroupBy(distinctNode.getKeys())) {
                return null; // nope
            }
        }

        PlanNode subnode = distinctNode.getSubnode();

        // Check if node behind is a groupby node that covers the keys of the
        // distinct relation. In such a case we shall simply remove the groupby

        List keys = distinctNode.getKeys();

        PlanNode newSubnode = subnode;

        // Example: a distinct on [a] over a group-by on [a, b] becomes a group-by on [a] over the
        // old group-by's input.
        if (subnode instanceof GroupByAggregateNode) {
            GroupByAggregateNode subGroupBy = (GroupByAggregateNode) subnode;
            List groupByVars = subGroupBy.getGroupByVariables();
            // Test if included or equal
            if (groupByVars.containsAll(keys)) {
                // Anything else the skipped group-by computed is not kept in the result.
                newSubnode = subGroupBy.getSubnode();
            }
        }

        // The keys are copied into a fresh Vector for the new node.
        Vector newGroupByKeys = new Vector();
        newGroupByKeys.addAll(keys);

        // The empty first vector means the new group-by has no aggregate variables, so it only
        // removes duplicates of the keys.
        GroupByAggregateNode newGroupByNode = planTree.createGroupByAggregateNode(new Vector(), newGroupByKeys);

        // The new node stays at the distinct's localization, which is the site whose capabilities
        // were checked above.
        newGroupByNode.setLocalization(distinctNode.getLocalization());
        newGroupByNode.setSubnode(newSubnode);

        PlanNode resultNode = newGroupByNode;

        return new PlanNode[] { resultNode };
    }

    private static class ReplaceDistinctByGroupByCookie implements InferenceCookie {
    }

}
