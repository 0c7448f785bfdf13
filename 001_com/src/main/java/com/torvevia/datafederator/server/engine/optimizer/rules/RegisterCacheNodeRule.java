/*
 * Registers cache nodes with their plan tree. doesFilter accepts only CacheNode instances by
 * returning a cookie. activate then registers the node with the plan tree it belongs to and
 * returns null.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.CacheNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Rule in charge of registering a cache node in the plantree.
 */
public class RegisterCacheNodeRule implements InferencePlanRule {

    /**
     * @see InferencePlanRule#activate(PlanNode, InferenceCookie, InferenceEngine,
     *      InferenceStrategy)
     */
    @Override
    public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie, InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy) throws LeSelectException {
        // The cast relies on doesFilter having returned a cookie only for CacheNode instances.
        CacheNode cacheNode = (CacheNode)aPlanNode;
        cacheNode.getPlanTree().registerCacheNode(cacheNode);
        // Null is what the other rules return when they leave the plan unchanged; registration
        // alters no node.
        return null;
    }

    /**
     * @see InferencePlanRule#doesFilter(PlanNode)
     */
    @Override
    public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException {
        if (aPlanNode instanceof CacheNode) {
            return new RegisterCacheNodeRuleCookie();
        }
        return null;
    }

    /**
     * @see InferencePlanRule#getName()
     */
    @Override
    public String getName() {
        return "RegisterCacheNodeRule";
    }

    /**
     * Empty marker type: only its non-null presence matters, signalling a match.
     */
    private static class RegisterCacheNodeRuleCookie implements InferenceCookie {
    }
}
