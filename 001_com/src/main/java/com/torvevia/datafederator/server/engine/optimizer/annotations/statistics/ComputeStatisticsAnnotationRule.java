/*
 * Computes statistics annotations for a whole CQG through the plan-rule interface. The engine
 * first calls doesFilter, which accepts only the root plan node by returning a marker cookie. It
 * then calls activate, which runs StatisticsUtility over the CQG's root and wraps the same CQG in
 * a freshly created plan node as the single result.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.statistics;

import com.torvevia.datafederator.server.engine.optimizer.CQGPlanNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQG;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceCookie;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceEngine;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceStrategy;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.List;

/**
 * <p>Title: ComputeStatisticsAnnotationRule</p>
 * <p>Description: This rule will compute the statistics for a CQG.
 * The rule is only activated on the root node.
 */
public class ComputeStatisticsAnnotationRule implements InferencePlanRule {
    
    public static final boolean RULE_ACTIVATED = true;
    
    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#doesFilter(com.torvevia.datafederator.server.engine.optimizer.PlanNode)
     */
    public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException {
        // A null return means the rule does not apply, so every non-root node is skipped and the
        // statistics pass runs at most once per plan tree.
        if (aPlanNode.isRoot()) {
            return new ComputeStatisticsAnnotationRuleCookie();  
        } 
        return null;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#activate(com.torvevia.datafederator.server.engine.optimizer.PlanNode, com.torvevia.datafederator.server.engine.optimizer.rules.InferenceCookie, com.torvevia.datafederator.server.engine.optimizer.rules.InferenceEngine, com.torvevia.datafederator.server.engine.optimizer.rules.InferenceStrategy)
     */
    public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie, InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy) throws LeSelectException {
        // The cast assumes the node that passed doesFilter is a CQGPlanNodeImpl; any other root
        // type fails here with a ClassCastException.
        CQG cqg = ((CQGPlanNodeImpl) aPlanNode).getCQG();
        StatisticsUtility su = new StatisticsUtility();
        // The null list means no output columns are requested from the root.
        su.computeStatistics(cqg.getRoot(), (List) null);
        // The annotated CQG is returned wrapped in a new node built by the node's own plan tree.
        PlanNode result = aPlanNode.getPlanTree().createCQGNode(cqg);
        return new PlanNode[] { result};
    }

    public String getName() {
        return this.getClass().getSimpleName();
    }

    /**
     * Carries no state; its only role is to be a non-null result from doesFilter.
     */
    private static class ComputeStatisticsAnnotationRuleCookie implements InferenceCookie {
        ComputeStatisticsAnnotationRuleCookie() {
            super();
        }
    }



}
