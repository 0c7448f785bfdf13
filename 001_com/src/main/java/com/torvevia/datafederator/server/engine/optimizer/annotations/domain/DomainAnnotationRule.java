/*
 * An inference rule that passes its filter only at the root plan node. When activated, it builds
 * domain annotations for the whole query graph of that node. It returns no plan nodes, so its only
 * effect is the annotations left on the graph nodes.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.domain;

import com.torvevia.datafederator.server.engine.optimizer.CQGPlanNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.rules.DefaultInferenceRuleCookie;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceCookie;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceEngine;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceStrategy;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

public class DomainAnnotationRule implements InferencePlanRule {

    @Override
    public PlanNode[] activate(PlanNode input, InferenceCookie cookie,
            InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy)
            throws LeSelectException {
        DomainAnnotationBuilder builder = new DomainAnnotationBuilder();
        // The input must be a CQGPlanNodeImpl, or the cast throws ClassCastException; starting
        // from the graph root covers every node in the graph.
        builder.buildAnnotationFor(((CQGPlanNodeImpl) input).getCQG().getRoot());
        // No replacement or alternative plan nodes are produced.
        return null;
    }

    @Override
    public InferenceCookie doesFilter(PlanNode planNode)
            throws LeSelectException {
        // Only the root gets a cookie, so the rule is activated once per plan rather than once per
        // node; every other node gets null.
        if (planNode.isRoot()) {
            return new DefaultInferenceRuleCookie();
        }
        return null;
    }

    @Override
    public final String getName() {
        return getClass().getSimpleName();
    }

}
