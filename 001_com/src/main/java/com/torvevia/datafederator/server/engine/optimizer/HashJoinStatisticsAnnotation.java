/*
 * Estimates the output statistics of a hash join from the statistics annotations of its two
 * subnodes. computeStatistics takes both subnode statistics and merges the second into the first
 * with the rule chosen by the join type. It then narrows the result with any extra disjunctions
 * and stores it as the single entry of statistics.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import java.util.ArrayList;
import java.util.List;

public class HashJoinStatisticsAnnotation extends StatisticsAnnotation {

	private List leftKeys;

	private List rightKeys;

	private List additionalDisjs;

	private int joinType;

	public HashJoinStatisticsAnnotation(PlanNode planNode, List leftKeys, List rightKeys, List additionnalDisjs,
	        int joinType) {
		super(planNode);
		this.leftKeys = leftKeys;
		this.rightKeys = rightKeys;
		additionalDisjs = additionnalDisjs;
		this.joinType = joinType;
	}

	/**
	 * Same as the other constructor, but also hands a ready statistics object to the base class.
	 */
	public HashJoinStatisticsAnnotation(PlanNode planNode, StatisticsForDependentColumns stat, List leftKeys,
	        List rightKeys, List additionnalDisjs, int joinType) {
		super(planNode, stat);
		this.leftKeys = leftKeys;
		this.rightKeys = rightKeys;
		additionalDisjs = additionnalDisjs;
		this.joinType = joinType;
	}

	public void computeStatistics(List usefulVariables) {
		PlanNode[] subnodes = planNode.getSubnodes();
		StatisticsAnnotation[] stats = new StatisticsAnnotation[2];
		// For a right outer join the sides are swapped so that the preserved side is always first
		// in stats.
		if (joinType == HashJoinNode.OUTER_RIGHT) {
			stats[0] = (StatisticsAnnotation) subnodes[1].getAnnotation(Annotation.STATISTICS);
			stats[1] = (StatisticsAnnotation) subnodes[0].getAnnotation(Annotation.STATISTICS);
		} else {
			stats[0] = (StatisticsAnnotation) subnodes[0].getAnnotation(Annotation.STATISTICS);
			stats[1] = (StatisticsAnnotation) subnodes[1].getAnnotation(Annotation.STATISTICS);
		}
		StatisticsForDependentColumns[] statd = new StatisticsForDependentColumns[2];
		statd[0] = stats[0].getIntegratedClonedStatistics();
		statd[1] = stats[1].getIntegratedClonedStatistics();
		// A join type outside the four outer codes merges nothing, so the result is only the first
		// side's statistics.
		if (joinType == HashJoinNode.OUTER_NONE) {
			statd[0].mergeOnInnerJoin(statd[1], leftKeys, rightKeys);
		} else if (joinType == HashJoinNode.OUTER_LEFT) {
			statd[0].mergeOnOneSideOuterJoin(statd[1], leftKeys, rightKeys);
		} else if (joinType == HashJoinNode.OUTER_RIGHT) {
			// The key lists are swapped as well, to match the swapped sides.
			statd[0].mergeOnOneSideOuterJoin(statd[1], rightKeys, leftKeys);
		} else if (joinType == HashJoinNode.OUTER_FULL) {
			statd[0].mergeOnFullOuterJoin(statd[1], leftKeys, rightKeys);
		}
		// A null or empty list skips the filter step.
		if (additionalDisjs != null && additionalDisjs.size() > 0) {
			statd[0].computeEffectOnFilter(additionalDisjs);
		}
		statistics = new ArrayList();
		statistics.add(statd[0]);
	}
}
