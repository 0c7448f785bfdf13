package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.Annotation;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.StatisticsAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.UsefulVariablesAnnotation;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;

/**
 * Rule to attach statistics annotations to the nodes of the tree.
 */
public class ComputeStatisticsAnnotation implements InferencePlanRule {

    public String getName() {
        return "ComputeStatisticsAnnotation";
    }

    /**
     * Marker cookie; the rule carries no state between doesFilter and activate.
     */
    private static class ComputeUsefulVariablesCookie implements
            InferenceCookie {
    }

    public InferenceCookie doesFilter(PlanNode aPlanNode)
            throws LeSelectException {
        // Candidate keys are invalidated on every node visited, not only the root.
        aPlanNode.invalidateCandidateKeys();
        if (aPlanNode.isRoot()) {
            return new ComputeUsefulVariablesCookie();
        }

        return null;
    }

    public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie,
            InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy)
            throws LeSelectException {
        // get the tree as a list
        List allNodes = new ArrayList();
        aPlanNode.computeSubtreeAsList(allNodes);

        // attach a statistics annotation to every node
        for (int i = 0; i < allNodes.size(); i++) {
            PlanNode planNode = (PlanNode) allNodes.get(i);
            planNode.attachStatistics();
        }

        // do a post-fix walk of the tree (the list is in pre-fix so we walk it
        // from the end)
        for (int i = allNodes.size() - 1; i >= 0; i--) {
            PlanNode planNode = (PlanNode) allNodes.get(i);
            // 7: statistics annotation, 9: useful variables annotation
            StatisticsAnnotation stat = (StatisticsAnnotation) planNode
                    .getAnnotation(Annotation.STATISTICS);
            UsefulVariablesAnnotation usa = (UsefulVariablesAnnotation) planNode
                    .getAnnotation(Annotation.USEFUL);
            List usefulVariables = null;
            // When there is no useful-variables annotation, null is passed to computeStatistics.
            if (usa != null) {
                usefulVariables = usa.getUsefulVariables();
            }
            stat.computeStatistics(usefulVariables);
        }

        aPlanNode.markApplied(this);
        return new PlanNode[] { aPlanNode };
    }
}
