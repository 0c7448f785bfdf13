/*
 * Builds the statistics of an access plan node: its cost gives the cardinality, each distinct
 * useful variable gets a distinct-values entry from the node's column info, and these, the table
 * keys and the cardinality are wrapped into one StatisticsForDependentColumns that replaces the
 * statistics list.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;

public class AccessStatisticsAnnotation extends StatisticsAnnotation
{

    public AccessStatisticsAnnotation(PlanNode planNode)
    {
        super(planNode);
    }

    public void computeStatistics(List usefulVariables)
            throws LeSelectException
    {
        CostInfo cost = planNode.computeCost();
        long cardinality = cost.getCardinality();

        CardinalityInfo card = new CardinalityInfo();
        card.setCardinality(cardinality);

        DistinctValuesInfo dvi;
        List allDvis = new ArrayList();
        // The plan node must be an AccessNode, or this cast throws ClassCastException.
        List keys = ((AccessNode)planNode).getTableKeys();

        List varsWithDvi = new ArrayList();
        if (usefulVariables != null)
        {
            PlanVariable var;
            for (int i = 0; i < usefulVariables.size(); i++)
            {
                var = (PlanVariable)usefulVariables.get(i);
                // Skips repeated variables so each gets one distinct-values entry; null
                // usefulVariables leaves the list empty.
                if (!varsWithDvi.contains(var))
                {
                    ColumnInfo ci = planNode.getColumnInfo(var);
                    dvi = new DistinctValuesInfo(var, ci);
                    allDvis.add(dvi);
                    varsWithDvi.add(var);
                }
            }
        }

        statistics = new ArrayList();
        statistics.add(new StatisticsForDependentColumns(allDvis, keys, card,
                                                         null, null));
    }

}
