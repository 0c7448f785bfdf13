/*
 * Inference rule that fires only for the root plan node. It then runs a NullableAnnotationBuilder
 * over the root of that node's query graph, so nullability is annotated as a side effect rather
 * than by producing new plan nodes.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.nullability;

import com.torvevia.datafederator.server.engine.optimizer.CQGPlanNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.rules.DefaultInferenceRuleCookie;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceCookie;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceEngine;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceStrategy;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

public class NullableAnnotationRule implements InferencePlanRule {

    /**
     * {@inheritDoc}
     */
    @Override
    public PlanNode[] activate(PlanNode input, InferenceCookie cookie, InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy)
            throws LeSelectException {
        // A fresh builder is made on each activation. The input is cast to CQGPlanNodeImpl, so the
        // root plan node must be of that type.
        NullableAnnotationBuilder builder = new NullableAnnotationBuilder();
        builder.buildAnnotationFor(((CQGPlanNodeImpl) input).getCQG().getRoot());

        // Returning null yields no replacement plan nodes; the annotations stored on the graph are
        // the only result.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InferenceCookie doesFilter(PlanNode planNode) throws LeSelectException {
        if (planNode.isRoot()) {
            return new DefaultInferenceRuleCookie();
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getName() {
        return getClass().getSimpleName();
    }

}
