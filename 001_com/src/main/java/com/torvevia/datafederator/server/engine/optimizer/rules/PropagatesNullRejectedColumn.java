/*
 * Matches the root and every filter node, and replaces the matched node with the tree returned by
 * pushNullRejectedVars. The node is marked with this rule before that call. The call starts from
 * an empty list, so no null-rejected variables are assumed from above the matched node. activate
 * always returns a one-element array holding the transformed tree.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.FilterNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;

/**
 * <tt>PropagatesNullRejectedColumn</tt> is a rule for propagating null
 * rejected columns over the plan tree.
 * 
 */
public class PropagatesNullRejectedColumn implements InferencePlanRule
{
    /*
     * (non-Javadoc)
     *
     * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#getName()
     */
    public String getName()
    {
        return "PropagatesNullRejectedColumn";
    }

    private static class PropagatesNullRejectedColumnCookie implements InferenceCookie
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#doesFilter(com.torvevia.datafederator.server.engine.optimizer.PlanNode)
     */
    public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException
    {
        // Filter nodes are matched alongside the root, so the push can start again below each
        // filter found in the plan.
        if (aPlanNode.isRoot() || aPlanNode instanceof FilterNode)
        {
            return new PropagatesNullRejectedColumnCookie();
        }
        else
        {
            return null;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#activate(com.torvevia.datafederator.server.engine.optimizer.PlanNode,
     *      com.torvevia.datafederator.server.engine.optimizer.rules.InferenceCookie,
     *      com.torvevia.datafederator.server.engine.optimizer.rules.InferenceEngine,
     *      com.torvevia.datafederator.server.engine.optimizer.rules.InferenceStrategy)
     */
    public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie,
                               InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy)
        throws LeSelectException
    {
        PlanNode workNode = aPlanNode;

        // The rule is recorded on the node before the transformation, so the mark is set even if
        // pushNullRejectedVars throws.
        workNode.markApplied(this);

        // The empty list means nothing is known to be null-rejected at this node's level; whatever
        // the node itself rejects is left to pushNullRejectedVars.
        PlanNode transformedTree = workNode.pushNullRejectedVars(new ArrayList<>());

        // The transformed tree is the only alternative offered for the matched node.
        PlanNode[] result = { transformedTree };
        return result;
    }
}
