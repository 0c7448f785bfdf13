package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.CapabilitiesChecker;
import com.torvevia.datafederator.server.engine.optimizer.EvaluationNode;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.OrderByNode;
import com.torvevia.datafederator.server.engine.optimizer.OrderedUnionNode;
import com.torvevia.datafederator.server.engine.optimizer.PipeNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanSetVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.ProjectionNode;
import com.torvevia.datafederator.server.engine.optimizer.UnionNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.Iterator;
import java.util.Vector;

/**
 * Rule to detect OrderByNode on LE to push the node on wrapper to make additional orderbynode when
 * it is needed.
 * 
 */
public class PushOrderOnWrapper implements InferencePlanRule {

	/**
	 * Marker cookie with no state; a non-null cookie only signals that doesFilter matched.
	 */
	private static class PushOrderOnWrapperCookie implements InferenceCookie {
		PushOrderOnWrapperCookie() {
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getName() {
		return "PushOrdersOnWrapper";
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException {
		InferenceCookie theResult = null;
		// Only a plan root is considered, so an OrderByNode nested deeper in the tree never
		// triggers this rule.
		if (!aPlanNode.isRoot()) {
			return null;
		}
		//Filter: OrderByNode on LE and only one subnode
		if ((aPlanNode instanceof OrderByNode) && aPlanNode.getLocalization().getIsSite()
				&& (((OrderByNode) aPlanNode).getSubnode() != null)) {
			theResult = new PushOrderOnWrapperCookie();
		}
		return theResult;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie,
			InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy)
			throws LeSelectException {

		// The cast holds because doesFilter accepts only an OrderByNode root localized on a site
		// with a non-null subnode.
		OrderByNode orderNode = (OrderByNode) aPlanNode;
		PlanTree planTree = orderNode.getPlanTree();
		Localization locale = orderNode.getLocalization();
		//We get directly the subnode of orderbynode (which is only one subnode otherwise
		//the rule doesn't filter)
		PlanNode subNode = orderNode.getSubnode();

		//Step1-We get the deepest pushnode
		PlanNode pushNode = getDeepestPushNode(orderNode);
		Localization pushLocale = pushNode.getLocalization();

		boolean canPush = false;
		// The union branch applies only when the union shares the order node's localization; any
		// other deepest node goes to the single-node push further down.
		if (pushNode instanceof UnionNode && pushLocale.equals(locale)) {

			UnionNode unionNode = (UnionNode) pushNode;
			PlanNode[] subnodes = unionNode.getSubnodes();
			int[] orders = orderNode.getKeysOrder();
			PlanVariable[] keys = orderNode.getKeys();
			//we must get the child keys carried by the set variables of the union

			Vector unionVariables = unionNode.getOutputVariables();
			// Each key is replaced in place by the union's set variable that equals it, so the
			// cast to PlanSetVariable in the next loops relies on every key matching one union
			// output variable.
			for (int i = 0; i < keys.length; i++) {
				Iterator it = unionVariables.iterator();
				while (it.hasNext()) {
					PlanSetVariable setVar = (PlanSetVariable) it.next();
					boolean isEqual = setVar.equals(keys[i]);
					if (isEqual) {
						keys[i] = setVar;
						break;
					}
				}
			}
			boolean canPushUnder = true;
			PlanNode[] pushSubNodes = new PlanNode[subnodes.length];
			// One row per union branch and one column per key: subKeys[i][j] is the branch-i
			// variable behind key j, e.g. two branches and three keys give a 2x3 array.
			PlanVariable[][] subKeys = new PlanVariable[subnodes.length][keys.length];
			int[][] subOrders = new int[subnodes.length][keys.length];
			if (TraceLog.S.wouldTrace()) {
				TraceLog.S("NB SUBNODES " + subnodes.length);
				TraceLog.S("NB KEYS " + keys.length);
			}
			for (int i = 0; i < subnodes.length; i++) {
				for (int j = 0; j < keys.length; j++) {
					if (TraceLog.S.wouldTrace()) {
						TraceLog.S("INDEX SUBNODES " + i);
						TraceLog.S("INDEX KEYS " + j);
						TraceLog.S("SET VAR KEY:" + keys[j]);
						PlanVariable[] setVars = ((PlanSetVariable) keys[j]).getVariables();
						TraceLog.S("SIZE VAR KEY:" + setVars.length);
						TraceLog.S("CHILD VAR KEY:" + setVars[i]);
					}
					// getVariables() is indexed by branch position, so the set variable must hold
					// one variable per union subnode.
					subKeys[i][j] = ((PlanSetVariable) keys[j]).getVariables()[i];
					subOrders[i][j] = orders[j];

				}

				pushSubNodes[i] = getDeepestPushSubnode(subnodes[i], subKeys[i], locale);
				if (TraceLog.S.wouldTrace()) {
					TraceLog.S("PUSH OVER" + pushSubNodes[i]);
				}
				// One branch that cannot take the order is enough to cancel the whole push,
				// because the ordered union needs every input sorted.
				if (pushSubNodes[i] == null) {
					canPushUnder = false;
					break;
				} else {

					Localization subLocale = pushSubNodes[i].getLocalization();
					// A wrapper branch must also accept the sort under the plan's sort collation;
					// a site branch needs no capability check.
					if (!subLocale.getIsSite()) {

						CapabilitiesChecker checker = new CapabilitiesChecker(subLocale
								.getWrapperCapabilities(), orderNode.getPlanTree()
								.getCompCollation(), orderNode.getPlanTree().getSortCollation());

						if (!checker.canDoOrderByWithSortCollation(orderNode.getKeys())) {
							canPushUnder = false;
							break;
						}
					}
				}
			}
			if (canPushUnder) {
				//Step2a-we insert an OrderByNode with same keys and same order
				//on each subnode

				PlanNode[] newSubnodes = new PlanNode[subnodes.length];
				// Decides the return value: if the union sits directly under the order node, the
				// new union replaces both; otherwise the pipe chain above it is kept and relinked.
				boolean directSubNode = subNode.equals(unionNode);
				PlanSetVariable[] newKeys = new PlanSetVariable[keys.length];
				for (int i = 0; i < keys.length; i++) {
					newKeys[i] = (PlanSetVariable) keys[i];
				}
				for (int i = 0; i < subnodes.length; i++) {
					// Each branch is detached from the old union before the new OrderByNode is
					// inserted and the branch is attached to the ordered union.
					subnodes[i].makeOrphan();
					// When the push point is the branch top itself, the inserted OrderByNode
					// becomes the new top of that branch; otherwise the branch top stays the same
					// and the sort sits lower inside it.
					boolean isRoot = subnodes[i].equals(pushSubNodes[i]);
					Localization subLocale = pushSubNodes[i].getLocalization();
					OrderByNode newOrderNode = planTree.createOrderByNode(subKeys[i], subOrders[i],
							pushSubNodes[i].getPlanTree().getSortCollation());
					// This changes the original order node's localization on every pass, so after
					// the loop it carries the last branch's localization.
					orderNode.setLocalization(subLocale);

					pushSubNodes[i].insertNodeUpon(newOrderNode);
					if (isRoot) {
						newSubnodes[i] = newOrderNode;
					} else {
						newSubnodes[i] = subnodes[i];
					}

				}

				//step2b-the union is replaced by an ordered union over the ordered subnodes

				OrderedUnionNode newUnionNode = planTree.createOrderedUnionNode(planTree
						.getSortCollation());

				newUnionNode.setSubnodes(newSubnodes);
				newUnionNode.setKeys(newKeys);
				// The ordered union merges using the same keys and directions as the original
				// order node, expressed as set variables.
				newUnionNode.setKeysOrder(orders);

				if (directSubNode) {
					return new PlanNode[] { newUnionNode };
				} else {
					// The cast holds only because the chain between the order node and the union
					// is made of EvaluationNode and ProjectionNode pipes, as walked by
					// getDeepestPushNode.
					PlanNode parent = getParentNode((PipeNode) subNode, unionNode);
					((PipeNode) parent).setSubnode(newUnionNode);
					return new PlanNode[] { subNode };
				}
			} else {
				return null;
			}
		} else {
			//Step4-If deepestpushNode is on wrapper and orderbynode on LE
			//we change the localization of the orderbynode
			//Ex: push on a ProjectionNode
			if (pushLocale.getIsSite()) {
				// An order node is never pushed over a subtree that is already sorted.
				if (!pushNode.hasUnderlyingOrderByNode()) {
					orderNode.setLocalization(pushLocale);
					canPush = true;
				}
			} else {
				if (!pushNode.hasUnderlyingOrderByNode()) {
					// A wrapper target must support ORDER BY with the plan's sort collation before
					// the order is moved to it.
					CapabilitiesChecker pushChecker = new CapabilitiesChecker(pushLocale
							.getWrapperCapabilities(), subNode.getPlanTree().getCompCollation(),
							subNode.getPlanTree().getSortCollation());
					if (pushChecker.canDoOrderByWithSortCollation(orderNode.getKeys())) {
						orderNode.setLocalization(pushLocale);
						canPush = true;
					}
				}
			}

			if (canPush) {
				//deepestpushnode directly under the orderby node: no need for a copy of the ordernode
				if (subNode.equals(pushNode)) {
					return new PlanNode[] { orderNode };
				} else {
					//we need a copy of orderbynode to insert over pushnode
					OrderByNode newOrderNode = planTree.createOrderByNode(orderNode.getKeys(),
							orderNode.getKeysOrder(), planTree.getSortCollation());
					// The subnode is detached from the original order node so it becomes the
					// returned root with the copied order node inserted lower down.
					subNode.makeOrphan();
					pushNode.insertNodeUpon(newOrderNode);
				}
				return new PlanNode[] { subNode };
			} else {
				return null;
			}
		}

	}


	/**
	 * Returns the node under the given node whose subnode is the union node
	 * 
	 * @param node
	 *            the node from which the search starts
	 * @param unionNode
	 *            the union node to look for
	 * 
	 * @return the parent of the union node, or null if the union node is not found
	 */
	private PlanNode getParentNode(PipeNode node, UnionNode unionNode) {
		PlanNode parent = node;
		PlanNode subnode = node.getSubnode();
		// Walks single-subnode pipes only; the cast fails if a non-pipe node is met before the
		// union.
		while (subnode != null) {
			if (subnode.equals(unionNode)) {
				return parent;
			}
			parent = subnode;
			subnode = ((PipeNode) subnode).getSubnode();
		}
		return null;
	}


	/**
	 * Returns the node under the orderby node following evaluation and projection nodes while
	 * the push is possible
	 * 
	 * @param orderNode
	 *            the orderby node to push
	 * 
	 * @return the deepest node over which the order can be pushed
	 */
	private PlanNode getDeepestPushNode(OrderByNode orderNode) {
		PlanVariable[] keys = orderNode.getKeys();
		PlanNode current = orderNode.getSubnode();
		Localization currentLocale = current.getLocalization();
		Localization orderLocale = orderNode.getLocalization();
		//we continue to push while localization is the same as order node and we are on evalnode or projectionnode
		//we stop for all other nodes 
		while (currentLocale.equals(orderLocale)
				&& ((current instanceof EvaluationNode) || (current instanceof ProjectionNode))) {

			if (current instanceof EvaluationNode) {
				PlanVariable var = ((EvaluationNode) current).getVariable();
				boolean isKey = false;
				for (int i = 0; i < keys.length; i++) {
					if (keys[i].equals(var)) {
						isKey = true;
						break;
					}
				}
				//we stop if the variable of evaluation node is part of an order key
				if (isKey) {
					return current;
				}
			}
			PlanNode child = ((PipeNode) current).getSubnode();
			// A pipe with no subnode ends the walk at that pipe.
			if (child == null) {
				break;
			}
			current = child;
			currentLocale = current.getLocalization();
		}
		return current;
	}


	/**
	 * Returns the deepest node of a union branch over which the order can be pushed, or null if
	 * the order cannot be pushed in this branch
	 * 
	 * @param subnode
	 *            the subnode of the union
	 * @param keys
	 *            the order keys for this subnode
	 * @param orderLocale
	 *            the localization of the orderby node
	 */
	private PlanNode getDeepestPushSubnode(PlanNode subnode, PlanVariable[] keys,
			Localization orderLocale) throws LeSelectException {
		PlanNode current = subnode;
		Localization currentLocale = current.getLocalization();
		boolean sameLocale = orderLocale.equals(currentLocale);
		//if the subnode is not localized like the orderbynode and not on LE, we verify that
		//the wrapper supports the order by.
		//if not the push is not allowed and we return a null node
		if (!sameLocale) {
			if (!currentLocale.getIsSite()) {
				CapabilitiesChecker checker = new CapabilitiesChecker(currentLocale
						.getWrapperCapabilities(), subnode.getPlanTree().getCompCollation(),
						subnode.getPlanTree().getSortCollation());

				if (!checker.canDoOrderByWithSortCollation(keys)) {
					return null;
				}
			}
		}

		while ((current instanceof EvaluationNode) || (current instanceof ProjectionNode)) {

			if (current instanceof EvaluationNode) {
				PlanVariable var = ((EvaluationNode) current).getVariable();
				boolean isKey = false;
				for (int i = 0; i < keys.length; i++) {
					if (keys[i].equals(var)) {
						isKey = true;
						break;
					}
				}
				if (isKey) {
					break;
				}
			}
			PlanNode child = ((PipeNode) current).getSubnode();
			if (child == null) {
				break;
			}
			Localization sublocale = child.getLocalization();
			if (sublocale.equals(currentLocale)) {
				current = child;
				continue;
			} else {
				// Only one crossing of localization is allowed; after moving to another
				// localization the walk stops at the next boundary.
				if (!sameLocale) {
					break;
				}
				if (!sublocale.getIsSite()) {

					CapabilitiesChecker checker = new CapabilitiesChecker(sublocale
							.getWrapperCapabilities(), subnode.getPlanTree().getCompCollation(),
							subnode.getPlanTree().getSortCollation());
					if (!checker.canDoOrderByWithSortCollation(keys)) {
						//no push so we keep the current node
						break;
					}
				}
				// Marks that the walk has left the order node's localization, which the final
				// check requires.
				sameLocale = false;
				current = child;
				currentLocale = current.getLocalization();
			}

		}
		// A branch that never leaves the order's localization gets null, so the order is only
		// pushed into a different localization.
		if (sameLocale) {
			return null;
		} else {
			//we verify that the deepest push node supports the order by
			CapabilitiesChecker checker = new CapabilitiesChecker(currentLocale
					.getWrapperCapabilities(), subnode.getPlanTree().getCompCollation(),
					subnode.getPlanTree().getSortCollation());

			if (!checker.canDoOrderByWithSortCollation(keys)) {
				return null;
			}
		}
		return current;
	}
}
