/*
 * Statistics annotation for a node whose statistics match its subnode's. computeStatistics copies
 * each StatisticsForDependentColumns entry of the subnode's STATISTICS annotation, through
 * duplicate(), into a new list.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;

public class TransparentStatisticsAnnotation extends StatisticsAnnotation {

    public TransparentStatisticsAnnotation(final PlanNode planNode) {
        super(planNode);        
    }

    
    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.StatisticsAnnotation#computeStatistics(java.util.List)
     */
    public void computeStatistics(final List usefulVariables) throws LeSelectException {
        
        // The cast requires the annotated node to be a PipeNode, and the subnode's statistics must
        // be computed before this runs, since they are read here.
        final PlanNode subnode = ((PipeNode) this.planNode).getSubnode();
        // copies the statistics annotation of the subnode
        final StatisticsAnnotation stats = (StatisticsAnnotation) subnode.getAnnotation(Annotation.STATISTICS);
        
        // A new list replaces any statistics kept from an earlier call.
        this.statistics = new ArrayList();
        for (int i = 0; i < stats.statistics.size(); i++) {
            final StatisticsForDependentColumns stat = stats.statistics.get(i);
            this.statistics.add(stat.duplicate());
        }
    }

}
