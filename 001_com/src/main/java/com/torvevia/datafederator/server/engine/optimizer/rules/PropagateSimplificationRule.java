/*
 * Matches order-by nodes and replaces each with the result of calling simplify on it. activate
 * returns that simplified node as the only alternative, or null when simplify yields nothing.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.OrderByNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * <tt>PropagateSimplificationRule</tt> is a rule that simplifies the plan
 * tree starting from order by nodes.
 * 
 */
public class PropagateSimplificationRule implements InferencePlanRule
{
    private static class PropagateSimplificationCookie implements InferenceCookie
    {
    }

    public final String getName()
    {
        return "PropagateSimplificationRule";
    }

    public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException
    {
        // Only order-by nodes get a cookie, and the cookie carries no state.
        if (aPlanNode instanceof OrderByNode)
        {
            return new PropagateSimplificationCookie();
        }
        else
        {
            return null;
        }
    }

    public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie,
                               InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy)
        throws LeSelectException
    {
        PlanNode result = aPlanNode.simplify();
        // A null result from simplify is passed on as a null array rather than an empty one.
        if (result != null)
        {
            return new PlanNode[] { result };
        }
        else
        {
            return null;
        }
    }
}
