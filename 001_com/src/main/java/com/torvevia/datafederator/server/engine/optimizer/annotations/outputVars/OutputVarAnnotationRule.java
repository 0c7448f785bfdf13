/*
 * Inference rule that matches only the root plan node and, when activated, builds OUTPUT_VARS
 * annotations over that node's CQG starting from the CQG root. doesFilter decides the match and
 * activate does the work, returning null rather than plan nodes.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.outputVars;

import com.torvevia.datafederator.server.engine.optimizer.CQGPlanNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.rules.DefaultInferenceRuleCookie;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceCookie;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceEngine;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceStrategy;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

public class OutputVarAnnotationRule
    implements InferencePlanRule
{

    public PlanNode[] activate(PlanNode planNode,
            InferenceCookie cookie,
            InferenceEngine engine,
            InferenceStrategy strategy)
        throws LeSelectException
    {
        OutputVarAnnotationBuilder builder = new OutputVarAnnotationBuilder();
        // Requires the plan node to be a CQGPlanNodeImpl; any other type fails this cast with a
        // ClassCastException.
        builder.buildAnnotationFor(((CQGPlanNodeImpl)planNode).getCQG().getRoot());
        return null;
    }

    public InferenceCookie doesFilter(PlanNode planNode)
        throws LeSelectException
    {
        // A non-null cookie means the node matches; non-root nodes get null, so only the root is
        // matched.
        if (planNode.isRoot()) {
            return new DefaultInferenceRuleCookie();
        }
        return null;
    }

    public String getName()
    {
        return this.getClass().getSimpleName();
    }

}
