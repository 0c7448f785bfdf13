package com.torvevia.datafederator.server.engine.optimizer;

import java.util.ArrayList;
import java.util.List;

/**
 * This annotation cumulates the statistics between two annotations and the
 * filtering due to new disjunctions.
 */
public class NLStatisticsAnnotation
		extends StatisticsAnnotation
{

	/**
	 * Held by reference, not copied; a null or empty list means no extra filtering.
	 */
	private List additionalDisjs;

	/**
	 * constructor
	 * 
	 * @param aPlanNode
	 *            the node on which the annotation will be added
	 * @param additionnalDisjs
	 *            the disjunctions filtering the cartesian product
	 */
	public NLStatisticsAnnotation(PlanNode aPlanNode, List additionnalDisjs)
	{
		super(aPlanNode);
		this.additionalDisjs = additionnalDisjs;
	}

	/**
	 * 
	 * @see com.torvevia.datafederator.server.engine.optimizer.StatisticsAnnotation#computeStatistics(java.util.List)
	 */
	public void computeStatistics(List usefulVariables)
	{
		PlanNode[] subnodes = planNode.getSubnodes();
		StatisticsAnnotation[] stats = new StatisticsAnnotation[2];
		// 7 is the statistics annotation type
		stats[0] = (StatisticsAnnotation) subnodes[0]
				.getAnnotation(Annotation.STATISTICS);
		stats[1] = (StatisticsAnnotation) subnodes[1]
				.getAnnotation(Annotation.STATISTICS);

		StatisticsForDependentColumns[] statd = new StatisticsForDependentColumns[2];
		// Cloned statistics are merged, so the children's annotations are left unchanged.
		statd[0] = stats[0].getIntegratedClonedStatistics();
		statd[1] = stats[1].getIntegratedClonedStatistics();

		// The product is modelled first, then narrowed by the join disjunctions.
		statd[0].mergeOnCartesianProduct(statd[1]);

		// Then compute the effect of disjunctions.
		if (additionalDisjs != null && additionalDisjs.size() > 0)
		{
			statd[0].computeEffectOnFilter(additionalDisjs);
		}

		// A new list replaces earlier statistics instead of adding to them.
		statistics = new ArrayList();
		statistics.add(statd[0]);
	}
}
