/*
 * Builds the statistics of a Cartesian product by joining the statistics lists of its two inputs.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import java.util.ArrayList;
import java.util.List;

public class CartesianProductStatisticsAnnotation extends StatisticsAnnotation {

    /**
     * Constructor
     * 
     * @param planNode
     */
    public CartesianProductStatisticsAnnotation(final PlanNode planNode) {
        super(planNode);
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.StatisticsAnnotation#computeStatistics(java.util.List)
     */
    public void computeStatistics(final List usefulVariables) {
        // Both subnodes must exist and already carry a STATISTICS annotation, or an exception is
        // thrown. Any subnode past the second is ignored.
        PlanNode[] subnodes = planNode.getSubnodes();
        StatisticsAnnotation[] stats = new StatisticsAnnotation[2];
        // 7 is the statistics annotation
        stats[0] = (StatisticsAnnotation) subnodes[0].getAnnotation(Annotation.STATISTICS);
        stats[1] = (StatisticsAnnotation) subnodes[1].getAnnotation(Annotation.STATISTICS);
        // A new list replaces earlier statistics on each call. The left input's entries come
        // first, then the right's.
        statistics = new ArrayList();
        statistics.addAll(stats[0].getStatistics());
        statistics.addAll(stats[1].getStatistics());
    }

}
