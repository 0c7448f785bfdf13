package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.CQGPlanNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExtension;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.LOFVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.VDGImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/** planRule associated with CQGNode (procedure RemoveFiltersFromLOJCondition)
 *  
 */
public class EliminateUselessPredicatefromLOJ implements InferencePlanRule {

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#activate(com.torvevia.datafederator.server.engine.optimizer.PlanNode, com.torvevia.datafederator.server.engine.optimizer.rules.InferenceCookie, com.torvevia.datafederator.server.engine.optimizer.rules.InferenceEngine, com.torvevia.datafederator.server.engine.optimizer.rules.InferenceStrategy)
	 */
	public PlanNode[] activate(PlanNode aPlanNode,
			InferenceCookie aCookie, 
			InferenceEngine aEngine,
			InferenceStrategy aStrategy) throws LeSelectException {
		CQGPlanNodeImpl cqgNode = (CQGPlanNodeImpl)aPlanNode;
		CQG cqg = cqgNode.getCQG();
		// Every CQG node is visited, but only local, non-optimized nodes whose type is not 1 are
		// rewritten.
		Stack<CQGNode> stack = cqg.toStack();
		while (!stack.isEmpty()) {
			CQGNode cqgNodeChild = stack.pop();
			// local, not yet optimized nodes of any type other than 1
			if (cqgNodeChild.getLocalization().isLocal() && !cqgNodeChild.isOptimized() && cqgNodeChild.getType() != CQGNode.NOT_AQG) {
				removeFiltersFromLOJCondition((AQGCQGNodeImpl)cqgNodeChild);
			}
		}
		// A new CQG plan node is always returned, even when no LOF node was changed.
		PlanNode result = aPlanNode.getPlanTree().createCQGNode(cqg);
		return new PlanNode[] {result};
	}


	/**
	 *the idea is for each null-producing node having no tables in
	 *its preserving links list, we create a new facility node and link it instead of the 
	 *LOF link.
	 *
	 *The new facility node has a condition identical to the facility node born from the
	 *non null-producing side of the LOF link and is not a root. 
	 */
	private void removeFiltersFromLOJCondition (AQGCQGNodeImpl aqgNode) throws LeSelectException {
		AQG aqg = aqgNode.getAQG();
		VDGImpl vdg = (VDGImpl)aqg.getVDG();
		List<BlockExtension> lojs = aqg.getBlockExtensionsAsList();
		for (BlockExtension loj: lojs) {
			BlockExpression rightSide = aqg.getNullableBlock(loj);
			LOFVDGNode[] lofs = vdg.getLof(loj);
			List<LOFVDGNode> toRemove = new ArrayList<LOFVDGNode>();
			VDGNode[] preservedVars = vdg.getPreservedNodes(loj);
			// A block extension with no preserved nodes is skipped.
			if (preservedVars.length ==0) {
				continue;
			}
			for (LOFVDGNode lof : lofs) {
				VDGNode[] leftNodes = vdg.getPreservedNodes(lof);
				// Only LOF nodes with no preserved-side nodes are replaced.
				if (leftNodes.length == 0) {
					toRemove.add(lof);
				}
			}
			// removing
			for (LOFVDGNode lof : toRemove) {
				// The condition is duplicated so the new facility node does not share the
				// Disjunction of the removed LOF node, and it is marked as not additional.
				Disjunction disj = lof.getDisjunction().duplicate();
				disj.setAdditional(false);
				VDGNode f = vdg.createFVDGNode(disj, rightSide, false);
				// Incoming links are moved to the new node before the LOF node is removed, so they
				// are not lost.
				for (VDGLink link : lof.getIncomingLinks()) {
					link.setDestination(f);
					f.addIncoming(link);
				}
				vdg.removeVDGNode(lof);
			}
		}
	}


	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#doesFilter(com.torvevia.datafederator.server.engine.optimizer.PlanNode)
	 */
	public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException {
		InferenceCookie cookie = null;
		// Fires only on the root node, since activate rewrites the whole CQG in one pass.
		if (aPlanNode.isRoot()) {
			cookie = new EliminateUselessPredicatefromLOJCookie();
		}
		return cookie;
	}

	private static class EliminateUselessPredicatefromLOJCookie implements InferenceCookie {
		EliminateUselessPredicatefromLOJCookie(){}
	}


	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#getName()
	 */
	public String getName() {
		return this.getClass().getSimpleName();
	}



}
