/*
 * Statistics for a cache reference node that assume exactly one output row. Each output variable
 * gets one distinct value and one result on equality selection, and the full output list is the
 * only key. Cardinality is set to 1, and everything is packed into a single dependent-columns
 * entry that replaces any earlier statistics list.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;

public class CacheNodeReferenceStatisticsAnnotation extends StatisticsAnnotation {

    public CacheNodeReferenceStatisticsAnnotation(PlanNode planNode) {
        super(planNode);
    }

    public void computeStatistics(List usefulVariables) throws LeSelectException {
        List allDvis = new ArrayList();
        List allVars = planNode.getOutputVariables();
        for (int i = 0; i < allVars.size(); i++) {
            PlanVariable var =  (PlanVariable) allVars.get(i);
            ColumnInfo ci = new ColumnInfo();
            ci.setNbDistinctValues(1L); // only one tuple
            ci.setNbResultsOnEqSel(1L);
            allDvis.add(new DistinctValuesInfo(var, ci));
        }
        // With a single row, all the columns together form a key.
        List key = allVars;
        List keys = new ArrayList();
        keys.add(key);
        CardinalityInfo card = new CardinalityInfo();
        card.setCardinality(1L);
        statistics = new ArrayList();
        statistics.add(new StatisticsForDependentColumns(allDvis, keys, card, null, null));
    }
}
