package com.torvevia.datafederator.server.engine.optimizer.rules.pushonwrapper;

import com.torvevia.datafederator.server.engine.optimizer.CQGPlanNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.CQGImpl;
import com.torvevia.datafederator.server.engine.optimizer.rules.DefaultInferenceRuleCookie;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceCookie;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceEngine;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceStrategy;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

// TODO: what about nested aqg?
public class PushOnAQGLeaf implements InferencePlanRule {

	/**
	 * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#activate(com.torvevia.datafederator.server.engine.optimizer.PlanNode,
	 *      com.torvevia.datafederator.server.engine.optimizer.rules.InferenceCookie,
	 *      com.torvevia.datafederator.server.engine.optimizer.rules.InferenceEngine,
	 *      com.torvevia.datafederator.server.engine.optimizer.rules.InferenceStrategy)
	 */
	@Override
	public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie, InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy) throws LeSelectException {
		CQGPlanNodeImpl planNode = (CQGPlanNodeImpl) aPlanNode;
		CQG cqg = planNode.getCQG();

		// Rewrite the VDG to extract native expressions
		ExtractNativeExpression extractNPProcessor = new ExtractNativeExpression();
		// Native expressions are extracted first, so that the leaves pushed below see the
		// rewritten VDG and the new eval AQGs.
		extractNPProcessor.process(cqg);

		// in the CQG cqg, for all local AQG nodes, push their leaves on the JDBCWrapper.
		pushOnAQGLeaf((CQGImpl) cqg);
		// The same CQG, changed in place, is wrapped into a single new plan node as the only
		// result.
		PlanNode result = planNode.getPlanTree().createCQGNode(cqg);
		return new PlanNode[] { result };
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#doesFilter(com.torvevia.datafederator.server.engine.optimizer.PlanNode)
	 */
	@Override
	public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException {
		// The rule fires only on the root plan node, so the whole CQG is rewritten once.
		if (aPlanNode.isRoot()) {
			return new DefaultInferenceRuleCookie();
		}

		return null;
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferenceRule#getName()
	 */
	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	/**
	 * Push all local CQGNode on their subnodes
	 * 
	 * @param cqg
	 * @throws LeSelectException
	 */
	private static void pushOnAQGLeaf(CQGImpl cqg) throws LeSelectException {
		// traverse the CQG
		Stack<CQGNode> stack = cqg.toStack();
		while (!stack.isEmpty()) {
			CQGNode cqgNode = stack.pop();
			// filter out remote node
			Localization localization = cqgNode.getLocalization();
			// The same filter as in the extraction step, so pushing covers exactly the nodes that
			// were rewritten.
			if (!localization.isLocal() || cqgNode.isOptimized()) {
				continue;
			}

			int cqgNodeType = cqgNode.getType();

			// plan nodes (type 1) are skipped
			if (cqgNodeType != CQGNode.NOT_AQG) {
				// Only AQG nodes have leaves to push; plan nodes of type 1 are left untouched.
				pushOnAQGLeaf(cqg, (AQGCQGNodeImpl) cqgNode);
			}
		}
	}

	/**
	 * Push all possible leaves on the JDBC wrapper.
	 * 
	 * @param cqg
	 *            the CQG containing the cqgNode
	 * @param cqgNode
	 *            the AQG node upon which it is possible to push the leaves.
	 * @throws LeSelectException
	 */
	private static void pushOnAQGLeaf(CQGImpl cqg, AQGCQGNodeImpl cqgNode) throws LeSelectException {
		// push up all leaves which are allowed to be pushed
		List<CQGNode> localizedNodes = new ArrayList<>();
		for (Iterator<CQGNode> iterator = cqgNode.getSubNodes().iterator(); iterator.hasNext();) {
			CQGNode leaf = iterator.next();
			// Retrieve the leaf node (bottom up)
			localizedNodes.clear();
			localizedNodes.add(leaf);

			CQGNode parentNode = leaf.getParentNode();
			// Only a leaf whose parent is local is pushed, and the parent's localization is passed
			// as the target.
			if (parentNode.getLocalization().isLocal()) {
				// Finds the right node to use for pushing up
				Localization local = parentNode.getLocalization();
				PushOnJDBCWrapperRule.pushOnJDBCWrapper(cqg, cqgNode, localizedNodes, local, true);
			}
		}
	}
}
