/*
 * Derives the statistics of a group-by node from those of its subnode: the subnode's statistics
 * entries are merged into one as for a Cartesian product, reduced to the group keys, and extended
 * with unknown counts for each aggregate variable. The subnode must already carry a statistics
 * annotation with at least one entry.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import java.util.ArrayList;
import java.util.List;

public class GroupByStatisticsAnnotation extends StatisticsAnnotation {

	private List groupByKeys;

	private List aggVars;

	public GroupByStatisticsAnnotation(PipeNode planNode, List groupByKeys, List aggVars) {

		super(planNode);

		this.groupByKeys = groupByKeys;

		this.aggVars = aggVars;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.server.engine.optimizer.StatisticsAnnotation#computeStatistics(java.util.List)
	 */
	public void computeStatistics(List usefulVariables) {

		PlanNode subnode = ((PipeNode) planNode).getSubnode();

		// statistics annotation of the subnode
		StatisticsAnnotation stats = (StatisticsAnnotation) subnode

		.getAnnotation(Annotation.STATISTICS);

		List allstats = stats.getStatistics();

		// Work is done on the result of duplicate() rather than on the subnode's first entry,
		// whether there is one entry or several.
		StatisticsForDependentColumns result = (StatisticsForDependentColumns) allstats.get(0);

		if (allstats.size() > 1) {

			result = result.duplicate();

			for (int i = 1; i < allstats.size(); i++)

				result.mergeOnCartesianProduct((StatisticsForDependentColumns) allstats.get(i));

		} else
			result = result.duplicate();

		result.transformOnGroupBy(groupByKeys);

		if (aggVars != null) {

			for (int i = 0; i < aggVars.size(); i++) {

				PlanVariable var = (PlanVariable) aggVars.get(i);

				// Aggregate values get no known distinct count and no known result count for
				// equality selection.
				ColumnInfo ci = new ColumnInfo();

				ci.setNbDistinctValues(ColumnInfo.NOT_DEFINED);

				ci.setNbResultsOnEqSel(ColumnInfo.NOT_DEFINED);

				result.addDistinctValuesInfo(new DistinctValuesInfo(var, ci));

			}

		}

		// The stored statistics become a fresh one-element list; usefulVariables plays no part.
		statistics = new ArrayList();

		statistics.add(result);

	}

}
