package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;

/**
 * This class allows to compute for a given node of a plan the set of variables
 * that are really useful. By useful we mean : those that are used by some of
 * its parents nodes.
 */
public class ComputeUsefulVariables implements InferencePlanRule {
    private static class ComputeUsefulVariablesCookie implements
            InferenceCookie {
    }

    public final String getName() {
        return "ComputeUsefulVariables";
    }

    public InferenceCookie doesFilter(PlanNode aPlanNode)
            throws LeSelectException {
        if (aPlanNode.isRoot()) {
            return new ComputeUsefulVariablesCookie();
        }
        return null;
    }

    public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie,
            InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy)
            throws LeSelectException {
        // Starts with an empty list at the root; computeUsefulVariables fills in the subtree from
        // it.
        List usefulVars = new ArrayList();
        aPlanNode.computeUsefulVariables(usefulVars);

        // Marking the rule applied stops it from firing again on this root.
        aPlanNode.markApplied(this);
        return new PlanNode[] { aPlanNode };
    }

}
