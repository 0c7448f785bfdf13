package com.torvevia.datafederator.server.engine.optimizer.annotations.key;

import com.torvevia.datafederator.server.engine.optimizer.CQGPlanNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQG;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceCookie;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceEngine;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceStrategy;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * The role of this rule is to invoke 
 * {@link KeyAnnotationBuilder#buildAnnotationFor}
 * on the CQG stored in the local plan tree. 
 */
public class ComputeKeyAnnotationsRule implements InferencePlanRule
{
    /* (non-Javadoc)
     * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#activate(com.torvevia.datafederator.server.engine.optimizer.PlanNode, com.torvevia.datafederator.server.engine.optimizer.rules.InferenceCookie, com.torvevia.datafederator.server.engine.optimizer.rules.InferenceEngine, com.torvevia.datafederator.server.engine.optimizer.rules.InferenceStrategy)
     */
    @Override
    public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie,
            InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy)
            throws LeSelectException
    {
        // retrive the CQG stored in the local plan tree
        CQGPlanNodeImpl cqgPlanNode = (CQGPlanNodeImpl) aPlanNode;
        // The node passed in is assumed to be a CQGPlanNodeImpl; the cast fails for any other plan
        // node type.
        CQG cqg = cqgPlanNode.getCQG();

        // apply the algorithm
        KeyAnnotationBuilder builder = new KeyAnnotationBuilder();
        // The builder annotates the CQG in place, starting from its root; the new plan node then
        // wraps that same annotated CQG.
        builder.buildAnnotationFor(cqg.getRoot());

        // creates a new CQG plan node
        PlanNode result = aPlanNode.getPlanTree().createCQGNode(cqg);
        return new PlanNode[] { result };
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#doesFilter(com.torvevia.datafederator.server.engine.optimizer.PlanNode)
     */
    @Override
    public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException
    {
        // this rule applies to the root of the plan tree
        if (aPlanNode.isRoot())
        {
            // Only the root passes the filter, so the key annotations are computed once for the
            // whole CQG. The cookie carries no state and only marks that the rule matched.
            return new ComputeKeyAnnotationRuleCookie();
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#getName()
     */
    @Override
    public String getName()
    {
        return getClass().getSimpleName();
    }

    private static class ComputeKeyAnnotationRuleCookie implements InferenceCookie
    {
        ComputeKeyAnnotationRuleCookie()
        {
        }

    }

}
