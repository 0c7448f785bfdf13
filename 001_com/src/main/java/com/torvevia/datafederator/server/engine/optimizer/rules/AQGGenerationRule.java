package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQGFactory;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQG;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * AQGGenerationRule
 * 
 *  This rule generate a CQG including AQGs. The current 
 * implementation handles only initial AQG.
 * 
 */
public class AQGGenerationRule implements InferencePlanRule {

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#getName()
     */
    public String getName() {
        return "AQGGenerationRule";
    }

    /* (non-Javadoc)
     * @see 
com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#doesFilter
     * (com.torvevia.datafederator.server.engine.optimizer.PlanNode)
     */
    public InferenceCookie doesFilter(PlanNode aPlanNode) 
            throws LeSelectException {
        // AQG can be generated only for the root
        if (aPlanNode.isRoot()) {
            // Only the root gets a cookie, so the whole plan is turned into a single CQG once,
            // never one per subtree.
            return new AQGGenerationRuleCookie();
        }
        // A null cookie means the rule does not apply to this node.
        return null;

    }

    /* (non-Javadoc)
     * @see 
com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#activate
     * 
(com.torvevia.datafederator.server.engine.optimizer.PlanNode, 
com.torvevia.datafederator.server.engine.optimizer.rules.InferenceCookie, 
com.torvevia.datafederator.server.engine.optimizer.rules.InferenceEngine, 
com.torvevia.datafederator.server.engine.optimizer.rules.InferenceStrategy)
     */
    public PlanNode[] activate(PlanNode aPlanNode, 
                               InferenceCookie aCookie, 
                               InferenceEngine inferenceEngine, 
                               InferenceStrategy inferenceStrategy) 
            throws LeSelectException {

        // The 2 first step have been integrated in AQGFactory.buildCQG()
        
        // STEP 1 : Extract Link Attributes from each source. Linked 
        // attributes are the projected  attributes.
        // STEP 2  For each sources,  perform the projections
        CQG aCQG = AQGFactory.buildCQG(aPlanNode);

        // STEP 3 create the CQGNode
        PlanNode aNode = aPlanNode.getPlanTree().createCQGNode(aCQG);

        // The rule replaces the root with exactly one node, the new CQG node wrapping the whole
        // plan.
        PlanNode[] subNodes = new PlanNode[1];
        subNodes[0] = aNode;
        return subNodes;

    }

    // Builds the CQG of the given node without using it
    private void analyseaPlanNode(PlanNode aPlanNode) throws LeSelectException {
        // The result is discarded, so this only has whatever side effects buildCQG has on the
        // plan; nothing in this class calls it.
        AQGFactory.buildCQG(aPlanNode);
    }
    
    /**
     * Carries no state; its only role is to be a non-null answer from doesFilter.
     */
    private static class AQGGenerationRuleCookie implements InferenceCookie {
    }
}
