package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;

/**
 * This statistics annotation class can be used by all the nodes that are guaranteed to return,
 * whatever the input, a single row, with a number of distinct values in each column of 1.
 */
public class AggregateStatisticsAnnotation extends StatisticsAnnotation 
{
    public AggregateStatisticsAnnotation(PlanNode planNode) {
        super(planNode);
    }

    public void computeStatistics(List usefulVariables)
            throws LeSelectException {
    			
		//Initialize the DVIs. There is one for each output column of the node.
		List allDvis = new ArrayList();
		// There is one distinct-values entry per output column, each with one distinct value and
		// one match on equality.
		List allVars = planNode.getOutputVariables();
		for (int i = 0; i < allVars.size(); i++) {
			PlanVariable var = (PlanVariable)allVars.get(i);
			ColumnInfo ci = new ColumnInfo();
			ci.setNbDistinctValues(1);
			ci.setNbResultsOnEqSel(1);
			allDvis.add(new DistinctValuesInfo(var, ci)); 
		}
		
		// The complete set of output columns is recorded as a key, which holds because the node
		// returns a single row.
		List key = allVars;
		List keys = new ArrayList();
		keys.add(key);
		
		CardinalityInfo card = new CardinalityInfo();
		// Whatever the input, the cardinality is exactly 1.
		card.setCardinality(1);
		
		statistics = new ArrayList();
		statistics.add(new StatisticsForDependentColumns(allDvis, keys, card, null, null));
		
	}

}
