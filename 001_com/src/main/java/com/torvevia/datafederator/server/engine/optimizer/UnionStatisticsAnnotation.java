package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the statistics of a union node in one annotation.
 * 
 * The statistics of the subnodes are merged; for a distinct union they are
 * then grouped on the output variables.
 * 
 */
public class UnionStatisticsAnnotation extends StatisticsAnnotation {

    private boolean isDistinct;

    public UnionStatisticsAnnotation(PlanNode planNode,
                                     boolean isDistinct) {
        super(planNode);
        this.isDistinct = isDistinct;
    }

    public void computeStatistics(List usefulVariables) throws LeSelectException {
        // Get the statistics of the subnodes.
        PlanNode[] subnodes = planNode.getSubnodes();

        StatisticsForDependentColumns[] substatdc = 
         new StatisticsForDependentColumns[subnodes.length];
        for (int i = 0; i < subnodes.length; i++) {
            // Annotation 7 is assumed to be a StatisticsAnnotation on every subnode; otherwise the
            // cast fails. Cloned statistics are used so the merge does not change the subnodes'
            // own statistics.
            StatisticsAnnotation statA = (StatisticsAnnotation) subnodes[i].getAnnotation(Annotation.STATISTICS);
            substatdc[i] = statA.getIntegratedClonedStatistics();
        }
        UnionNode unionNode = (UnionNode) planNode;
        StatisticsForDependentColumns newStat =
          StatisticsForDependentColumns.mergeForUnion(substatdc,
                                                      unionNode.getOutputVariables());
        // Only a distinct union is regrouped on its output variables, which collapses duplicates
        // in the estimate; UNION ALL keeps the merged statistics as they are.
        if (isDistinct)
            newStat.transformOnGroupBy(unionNode.getOutputVariables());

        // This replaces any earlier result with a single merged entry, and usefulVariables is not
        // consulted.
        statistics = new ArrayList();
        statistics.add(newStat);
    }
}
