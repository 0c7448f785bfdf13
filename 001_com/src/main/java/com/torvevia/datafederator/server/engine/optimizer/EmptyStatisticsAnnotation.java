/*
 * Gives a node that yields no rows a single group of dependent-column statistics with cardinality
 * 0, covering every output variable of the node. Each variable gets one distinct value and one
 * result per equality selection, so later estimates read fixed small values rather than zero. The
 * group has null keys and leaves its last two fields null.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;

/** Statistics node for empty node. */
public class EmptyStatisticsAnnotation extends StatisticsAnnotation {

    /** Initiate Empty statistics from empty plan node */
    public EmptyStatisticsAnnotation(PlanNode planNode) {
        super(planNode);
    }

    /** Produce statistics dedicated for empty node */
    public void computeStatistics(List usefulVariables)
            throws LeSelectException {
        
        List allDvis = new ArrayList();
        CardinalityInfo card = new CardinalityInfo();
        card.setCardinality(0);
        statistics = new ArrayList();
        List allVars = planNode.getOutputVariables();
        for (int i = 0; i < allVars.size(); i++) {
            PlanVariable var = (PlanVariable) allVars.get(i);
            ColumnInfo ci = new ColumnInfo();
            ci.setNbDistinctValues(1);
            ci.setNbResultsOnEqSel(1);
            allDvis.add(new DistinctValuesInfo(var,ci));
        }
        statistics.add(new StatisticsForDependentColumns(allDvis,null,card,null,null));
    }
    
}
