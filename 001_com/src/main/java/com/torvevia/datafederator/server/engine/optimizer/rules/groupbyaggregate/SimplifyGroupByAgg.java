package com.torvevia.datafederator.server.engine.optimizer.rules.groupbyaggregate;

import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.optimizer.AggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.CQGPlanNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.NodeType;
import com.torvevia.datafederator.server.engine.optimizer.PlanAggregatVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceCookie;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceEngine;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceStrategy;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

/**
 * This class simplifies GroupByAggregate nodes for simple cases: Duplicate
 * aggregations are removed and replaced by equivalences, duplicate groupings
 * are removed.
 */
public class SimplifyGroupByAgg implements InferencePlanRule {

	/**
	 * For each GroupByAggregate nodes, check if the list of aggregates contains
	 * duplicates. If a group by aggregate as duplicates, the equivalent duplicate
	 * aggregate is removed and replaced by an equivalence in the plan tree.
	 * @param planNode 
	 * 			A CQGPlanNode whose CQG contains group by aggregate nodes, whose
	 * 			aggregate list is simplifiable.
	 * @param cookie 
	 * 			A SimpifyGroupByAggregateCookie
	 * @return An array containing a single CQGPlanNode built on the simplified CQG.
	 * @throws LeSelectException 
	 */
	public PlanNode[] activate(PlanNode planNode, InferenceCookie cookie, InferenceEngine inferenceEngine, 
			InferenceStrategy inferenceStrategy) throws LeSelectException {
		CQG cqg = ((CQGPlanNodeImpl) planNode).getCQG();
		
		// The CQG is changed in place; a new CQG plan node is then built around the same CQG
		// object.
		cqg = simplifyGroupByAgg(cqg);
		
		PlanNode result = planNode.getPlanTree().createCQGNode(cqg);

		return new PlanNode[] {result};
	}

	private CQG simplifyGroupByAgg(CQG cqg) throws LeSelectException {
		Stack<CQGNode> nodeToProcess = cqg.toStack();

		while (!nodeToProcess.isEmpty()) {
			CQGNode currentNode = nodeToProcess.pop();

			// Nodes of type 0 carry no plan node.
			if (currentNode.getType() == CQGNode.AQG) {
				continue;
			}

			PlanNodeCQGNodeImpl planNodeCQG = (PlanNodeCQGNodeImpl) currentNode;
			PlanNode planNode = planNodeCQG.getPlanNode();
			// Group by aggregate is checked separately through node type, so it does not take the
			// plain aggregate path.
			if (planNode.getNodeType().equals(NodeType.AGGREGATE)) {
				simplifyAggregate(planNodeCQG);
			} else if (planNode.getNodeType().equals(NodeType.GROUP_BY_AGGREGATE)) {
				simplifyGroupbyAggregate(planNodeCQG);
			} 
		}
		return cqg;
	}

	/**
	 * Replaces a GroupByAggregate whose aggregate list contains duplicate by an
	 * equivalent GroupByAggregate whose duplicate aggregates are replaced by
	 * equivalence.
	 * @param cqgNode
	 *            A GroupByAggregateNode to be simplified.
	 * @throws LeSelectException 
	 */
	private static void simplifyGroupbyAggregate(PlanNodeCQGNodeImpl cqgNode) throws LeSelectException {
		GroupByAggregateNode gbAggNode = (GroupByAggregateNode) cqgNode
				.getPlanNode();

		List<PlanAggregatVariable> aggregates = gbAggNode
				.getAggregateVariables();
		List<PlanVariable> groupings = gbAggNode.getGroupByVariables();

		List<PlanAggregatVariable> simplifiedAggregates = simplifyDuplicateAggregation(aggregates);
		List<PlanVariable> simplifiedGroupings = simplifyDuplicateGrouping(groupings);

		// A null result means no duplicates were found, so when both lists are unchanged the plan
		// node stays as it is.
		if (simplifiedAggregates == null && simplifiedGroupings == null) {
			return;
		}
		
		if (simplifiedAggregates == null) {
			simplifiedAggregates = aggregates;
		}

		if (simplifiedGroupings == null) {
			simplifiedGroupings = groupings;
		}

		GroupByAggregateNode newGbaggNode = gbAggNode.getPlanTree()
				.createGroupByAggregateNode(new Vector(simplifiedAggregates),
						new Vector(simplifiedGroupings));
		// The new node keeps the localization and untrusted flag of the old one, so the
		// simplification does not change where or how the node runs.
		newGbaggNode.setLocalization(gbAggNode.getLocalization());
		newGbaggNode.setUntrusted(gbAggNode.isUntrusted());

		cqgNode.setPlanNode(newGbaggNode);

	}





	/**
	 * Replaces an Aggregate whose aggregate list contains duplicate by an
	 * equivalent Aggregate whose duplicate aggregates are replaced by
	 * equivalence.
	 * @param cqgNode
	 *            A node holding an AggregateNode to be simplified.
	 * @throws LeSelectException 
	 */
	private static void simplifyAggregate(PlanNodeCQGNodeImpl cqgNode) throws LeSelectException {
		AggregateNode aggNode = (AggregateNode) cqgNode
				.getPlanNode();

		List<PlanAggregatVariable> aggregates = aggNode
				.getAggregateVariables();

		List<PlanAggregatVariable> simplifiedAggregates = simplifyDuplicateAggregation(aggregates);

		if (simplifiedAggregates == null) {
			return;
		}
		
		

		// No grouping step is done here because a plain aggregate has no grouping variables.
		AggregateNode newaggNode = aggNode.getPlanTree()
				.createAggregateNode(new Vector(simplifiedAggregates));
		newaggNode.setLocalization(aggNode.getLocalization());
		newaggNode.setUntrusted(aggNode.isUntrusted());

		cqgNode.setPlanNode(newaggNode);

	}

	

	
	/**
	 * Creates a list of variables containing unique grouping,
	 * first instance of a duplicate is maintained.
	 * @param groupings The grouping variables.
	 * @return The list without duplicates, or null if there was none.
	 */
	private static List<PlanVariable> simplifyDuplicateGrouping(
			List<PlanVariable> groupings) {
		if (groupings == null) {
			return null;
		}

		List<PlanVariable> result = new ArrayList<PlanVariable>();

		for (PlanVariable grouping : groupings) {
			// Uses equals, so the first occurrence keeps its position. Example: [a, b, a] gives
			// [a, b].
			if (!result.contains(grouping)) {
				result.add(grouping);
			}
		}
		
		// Equal sizes mean nothing was removed, and null tells the caller to keep the original
		// list.
		if(groupings.size() == result.size()) {
			return null;
		}

		return result;
	}

	/**
	 * Creates a list of aggregation containing unique aggregates.
	 * Duplicates are Removed and set as equivalent.
	 * @param aggregates The aggregate variables.
	 * @return The list without duplicates, or null if there was none.
	 */
	private static List<PlanAggregatVariable> simplifyDuplicateAggregation(
			List<PlanAggregatVariable> aggregates) {
		if (aggregates == null) {
			return null;
		}

		List<PlanAggregatVariable> result = new ArrayList<PlanAggregatVariable>();

		for (PlanAggregatVariable aggregate : aggregates) {
			// Matching is done only against aggregates already kept, so every duplicate maps to
			// the first equivalent in the list.
			PlanAggregatVariable duplicate = getEquivalentAgg(aggregate, result);
			if (duplicate == null) {
				result.add(aggregate);
			} else {
				// Add equivalence
				duplicate.getPlanTree().addEquivalency(aggregate, duplicate);

				// The duplicate is removed
			}
		}

		if (aggregates.size() == result.size()) {
			return null;
		}
		return result;
	}

	/**
	 * Search in the aggregates list if an equivalent aggregate (i.e the same
	 * input and function with the same distinct clause) as the input one exists
	 * in the list.
	 * 
	 * @param agg
	 *            An aggregate for which to search an equivalent aggregate.
	 * @param aggregates
	 *            A list of aggregates
	 * @return An equivalent aggregate of the list or null if none was
	 *         found
	 */
	private static PlanAggregatVariable getEquivalentAgg(PlanAggregatVariable agg,
			List<PlanAggregatVariable> aggregates) {
		PlanVariable input = agg.getInputVariable();
		int function = agg.getAggregateFunction();
		boolean distinct = agg.getDistinctClause();
		
		for (PlanAggregatVariable anAgg : aggregates) {
			// Input variable and function must both match before the DISTINCT flag is looked at.
			if (!anAgg.getInputVariable().equals(input)
					|| anAgg.getAggregateFunction() != function) {
				continue;
			}
			
			//For functions 3 and 4 the DISTINCT clause is
			//ignored when comparing aggregates.
			switch (function) {
			case AggregateFunction.MIN:
			case AggregateFunction.MAX:
				return anAgg;
			default:
				if (distinct == anAgg.getDistinctClause()) {
					return anAgg;
				}
			}
			
		}

		return null;
	}

	public InferenceCookie doesFilter(PlanNode planNode)
			throws LeSelectException {
		// The rule only fires on the root plan node; all aggregates in its CQG are simplified in
		// one pass.
		if (planNode.isRoot()) {
			return new SimplifyGroupByAggregateCookie();
		}
		return null;
	}

	private static class SimplifyGroupByAggregateCookie implements
			InferenceCookie {
		SimplifyGroupByAggregateCookie() {
		}
	}

	public String getName() {
		return this.getClass().getSimpleName();
	}
}
