/*
 * Removes GROUP BY aggregates whose grouping variables already contain a key of their input,
 * because each group then holds exactly one row. doesFilter accepts only the root plan node, so
 * activate runs once on the whole CQG. simplifyGroupByAggOnKey walks the graph's nodes and picks
 * aggregate nodes with a single sub-node whose key annotation satisfies hasKey. For each one,
 * rewrite records an equivalent per-row expression for every aggregate variable and splices the
 * sub-node into the aggregate's place. Any expressions it builds are hung in an AQG above that
 * sub-node. The CQG is changed in place and then wrapped in a new plan node.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules.groupbyaggregate;

import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.ComposedFunction;
import com.torvevia.datafederator.server.engine.optimizer.CQGPlanNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.NodeType;
import com.torvevia.datafederator.server.engine.optimizer.PlanAggregatVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.annotations.KeyAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.annotations.key.EquivalentKeyAttributeSet;
import com.torvevia.datafederator.server.engine.optimizer.annotations.key.Key;
import com.torvevia.datafederator.server.engine.optimizer.annotations.key.TinySet;
import com.torvevia.datafederator.server.engine.optimizer.annotations.projection.ProjectedVarAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQGFactory;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.CQGImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.SimpleAQG;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceCookie;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceEngine;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceStrategy;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.List;
import java.util.Stack;

public class SimplifyGroupByAggOnKey implements InferencePlanRule {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule
	 * #activate
	 * (com.torvevia.datafederator.server.engine.optimizer.PlanNode,
	 * com.torvevia.datafederator.server.engine.optimizer.rules.
	 * InferenceCookie,
	 * com.torvevia.datafederator.server.engine.optimizer.rules.
	 * InferenceEngine,
	 * com.torvevia.datafederator.server.engine.optimizer.rules.
	 * InferenceStrategy)
	 */
	@Override
	public PlanNode[] activate(
			PlanNode planNode, 
			InferenceCookie cookie, 
			InferenceEngine inferenceEngine, 
			InferenceStrategy inferenceStrategy)
		throws LeSelectException 
	{
		// The cast holds because doesFilter admits only the root node, which is expected to be a
		// CQG plan node.
		CQG cqg = ((CQGPlanNodeImpl) planNode).getCQG();
		cqg = simplifyGroupByAggOnKey(cqg);
		// simplifyGroupByAggOnKey returns the same CQG object it was given, now edited, so the new
		// plan node wraps the rewritten graph.
		PlanNode result = planNode.getPlanTree().createCQGNode(cqg);
		return new PlanNode[] {result};
	}
	

	private CQG simplifyGroupByAggOnKey(CQG cqg) throws LeSelectException {
		
		// rewrite edits the graph while this stack still holds nodes, but it only removes the
		// aggregate node being processed.
		final Stack<CQGNode> nodeToProcess = cqg.toStack();
		while (!nodeToProcess.isEmpty()) {
			
			final CQGNode currentNode = nodeToProcess.pop();
			// Skip AQG nodes (type 0)
			if (currentNode.getType() == CQGNode.AQG)
				continue;
			
			// Skip if not group-by aggregate function
			PlanNode planNode = ((PlanNodeCQGNodeImpl) currentNode).getPlanNode();
			if (!planNode.getNodeType().equals(NodeType.GROUP_BY_AGGREGATE))
				continue;
			
			// Collect group-by variables and sub-nodes.
			final GroupByAggregateNode gbAggNode = (GroupByAggregateNode) planNode;
			final List<PlanVariable> groupings = gbAggNode.getGroupByVariables();
			final List<CQGNode> subNodes = currentNode.getSubNodes();
			// Only an aggregate with exactly one input can be collapsed, and rewrite relies on
			// this when it reads getSubNodes().get(0).
			if (subNodes.size() != 1)
				continue;
			
			final CQGNode subNode = subNodes.get(0);
			// Without key information on the input, nothing shows that each group is a single row,
			// so the node is left unchanged.
			KeyAnnotation keyAnnot = (KeyAnnotation)subNode.getAnnotation(CQGAnnotationType.KEY);
			if (keyAnnot == null)
				continue;
			
			// Check if contains a key.
			TinySet<Key<PlanVariable>> keys = keyAnnot.getKeys();
			if (hasKey(groupings, keys)) {
				rewrite(currentNode);
			}
		}
		return cqg;
	}

	/**
	 * Callers must have checked that the node is a group-by aggregate with one sub-node whose key
	 * is covered by the grouping. The sub-node becomes a leaf of a fresh AQG, and a variable node
	 * is created for each variable it projects, so later expressions can reference them.
	 */
	private void rewrite(CQGNode gbAggCQGNode) throws LeSelectException {
		final GroupByAggregateNode gbAggNode = 
			(GroupByAggregateNode) ((PlanNodeCQGNodeImpl) gbAggCQGNode).getPlanNode();
		final CQGNode subNode = gbAggCQGNode.getSubNodes().get(0);
		final CQGNode parentNode = gbAggCQGNode.getParentNode();
		final CQGImpl cqg = (CQGImpl) gbAggCQGNode.getCQG();
		final PlanTree planTree = cqg.getPlanTree();
		final List<PlanAggregatVariable> aggs = gbAggNode.getAggregateVariables();
		final SimpleAQG aqg = AQGFactory.createEmptyAQG();
		aqg.getRootBlock().addLeaf(subNode);
		
		ProjectedVarAnnotation subNodeAnnot = 
			(ProjectedVarAnnotation)subNode.getAnnotation(CQGAnnotationType.PROJECTED_VARS);
		// The projected-variable annotation is required, because those variables seed the AQG's
		// variable nodes.
		if (subNodeAnnot == null)
			throw new LeSelectException("Internal Error. Parent UsedVariable Annotation is not available.");
		List<PlanVariable> pUsedVars = subNodeAnnot.getVariables();
		for (PlanVariable planVar: pUsedVars)
			RewritingUtility.createVariableNode(aqg, planVar);

		// Replace each aggregate by an equivalent expression on its single-row input
		for (PlanAggregatVariable agg : aggs) {
			
			PlanVariable newVar = null;
			PlanVariable inputVar = agg.getInputVariable();
			
			VariableVDGNode inputNode;
			switch (agg.getAggregateFunction()) {
			
				case AggregateFunction.AVG: // fall through
				case AggregateFunction.SUM:
					// With one row per group, SUM and AVG equal the input value. A DECIMAL input
					// is reused as is, and any other type is wrapped in a CASTDECIMAL evaluation.
					if (inputVar.getType() == WrapperTypes.DECIMAL) {
						newVar = inputVar;
						break;
					}
					inputNode = RewritingUtility.createVariableNode(aqg, inputVar);
					newVar = RewritingUtility.insertFunctionEval(
						planTree,
						aqg,
						inputNode,
						ComposedFunction.CASTDECIMAL_FCT_ID).getPlanVariable();
					break;
					
				case AggregateFunction.COUNT:
					// COUNT over a single row is expressed through a DENULLIFY evaluation of the
					// input, not through the input itself.
					inputNode = RewritingUtility.createVariableNode(aqg, inputVar);
					newVar = RewritingUtility.insertFunctionEval(
							planTree,
							aqg,
							inputNode,
							ComposedFunction.DENULLIFY_FCT_ID).getPlanVariable();
					break;
					
				case AggregateFunction.MIN: // fall through
				case AggregateFunction.MAX:
					// MIN and MAX of a single value are that value, so the input variable replaces
					// the aggregate directly.
					newVar = inputVar;
					break;
					
				default:
					break;
			}
			// The equivalency lets later references to the aggregate variable resolve to the
			// per-row replacement.
			planTree.addEquivalency(agg,  newVar);
		}
		// The new AQG takes over the removed node's localization, so the expressions run where the
		// aggregate would have run.
		aqg.setLocalization(gbAggCQGNode.getLocalization());
		
		CQGLink linkToRemove = gbAggCQGNode.getOutgoingLinks()[0];
		cqg.removeLink(subNode, gbAggCQGNode, linkToRemove);
		// Each link is removed from both of its endpoints, which takes two calls with the node
		// arguments swapped.
		cqg.removeLink(gbAggCQGNode, subNode, linkToRemove);
		if (parentNode == null) 
			cqg.setRoot(subNode);
		else {
			// When the parent is an AQG, its expression tree also holds a leaf reference to the
			// aggregate node, so that leaf is swapped in addition to the graph link.
			if (parentNode.getType() == CQGNode.AQG) {
				AQG parentAqg = ((AQGCQGNodeImpl) parentNode).getAQG();
				parentAqg.replaceLeaf(gbAggCQGNode, subNode);
			}
			linkToRemove = gbAggCQGNode.getIncomingLinks()[0];
			cqg.removeLink(parentNode, gbAggCQGNode, linkToRemove);
			cqg.removeLink(gbAggCQGNode, parentNode, linkToRemove);
			// The sub-node takes the aggregate's place under its parent. With no parent, it
			// becomes the CQG root instead.
			cqg.addLink(parentNode, subNode);
		}
		// The aggregate node is removed only after all of its links have been detached.
		cqg.removeNode(gbAggCQGNode);
		
		// An AQG is inserted above the sub-node only when isEmpty reports false.
		if (!aqg.isEmpty()) 
			RewritingUtility.insertAQGUpon(subNode, aqg);
	}

	/**
	 * Tells whether the variables contain at least one attribute of every
	 * equivalent attribute set of some non-empty key.
	 */
	private boolean hasKey(List<PlanVariable> variables, TinySet<Key<PlanVariable>> keys) {
		
		for (Key<PlanVariable> key : keys) {
			// An empty key would pass the loop below trivially, since it has no attribute sets,
			// and every grouping would then count as keyed, so it is skipped.
			if (key.size() == 0)
				continue; // skip 0-key
			boolean hasAllAttr = true;
			// Each equivalent set needs at least one member among the variables. For example, with
			// the key {{a,b},{c}}, the grouping [b,c] matches, but [a] fails because {c} has no
			// match.
			for (EquivalentKeyAttributeSet<PlanVariable> equivalentAttr : key) {
				boolean hasAttrInGroupBy = false;
				for (PlanVariable attr : equivalentAttr) {
					if (variables.contains(attr)) {
						hasAttrInGroupBy = true;
						break;
					}
				}
				if (!hasAttrInGroupBy) {
					hasAllAttr = false;
					break;
				}
			}
			// One fully covered key is enough, and the remaining keys are not examined.
			if (hasAllAttr)
				return true;
		}
		return false;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule
	 * #doesFilter
	 * (com.torvevia.datafederator.server.engine.optimizer.PlanNode)
	 */
	@Override
	public InferenceCookie doesFilter(PlanNode planNode) throws LeSelectException {
		// The cookie is returned only for the root, so the rule fires once per plan. Every other
		// node gets null and is not processed.
		if (planNode.isRoot())
			return new SimplifyGroupByAggOnKeyCookie();
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule
	 * #getName()
	 */
	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	/**
	 * The cookie carries no state, and only its non-null presence from doesFilter matters.
	 */
	private static class SimplifyGroupByAggOnKeyCookie implements InferenceCookie {
		SimplifyGroupByAggOnKeyCookie() {}
	}

}
