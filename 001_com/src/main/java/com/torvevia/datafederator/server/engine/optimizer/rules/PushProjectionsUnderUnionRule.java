package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.SetOperationNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanSetVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.ProjectionNode;
import com.torvevia.datafederator.server.engine.optimizer.UnionNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Rule to insert projection nodes correctly under union node<br/>
 * 
 * 1/ unordered union where one of the subnodes returns all the columns needed<br/>
 * there is no need to push down projections under unordered unions. If <i>whatever optimization</i> is then applied on<br/>
 * the unordered union and residual projection under one of the branches doesn't project any columns<br/>
 * the wrapper or local datastore rules will project it correctly<br/>
 */
public class PushProjectionsUnderUnionRule implements InferencePlanRule {

	private static class PushProjectionsUnderUnionCookie implements InferenceCookie {
		PushProjectionsUnderUnionCookie() {
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getName() {
		return "PushProjectionsUnionRule";
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException {
		InferenceCookie theResult = null;

		if (aPlanNode instanceof UnionNode) {
			theResult = new PushProjectionsUnderUnionCookie();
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
		List requiredVariables = aPlanNode.getParentChainUsedVariables();

		// in case union has projection with NO predicate
		requiredVariables.addAll(aPlanNode.getParentVariablesToRetain());

		// Only union outputs that are needed above are kept, preserving output order.
		Vector outputVars = aPlanNode.getOutputVariables();
		Vector newVariablesToRetainForUnion = new Vector();

		// keep track of variables in projection*
		Iterator outputVarsIter = outputVars.iterator();
		while (outputVarsIter.hasNext()) {
			PlanVariable theVariable = (PlanVariable) outputVarsIter.next();
			// set new variables to retain only if a variable in list of retainable vars
			if (requiredVariables.contains(theVariable)) {
				newVariablesToRetainForUnion.add(theVariable);
			}
		}

		// this can happen especially where "*" is used
		if (newVariablesToRetainForUnion.size() == 0) {
			// make sure we keep at least 1 column. Otherwise, we will get unbalanced unions after this rule
			// projection/predicate will be done at evaluation time
			newVariablesToRetainForUnion.add(outputVars.get(0));
		}

		UnionNode theUnionNode = (UnionNode) aPlanNode;
		int unionType = theUnionNode.getSetNodeType();
		// don't apply if unordered and need only on side 
		if (unionType == SetOperationNode.UNION_DISTINCT) {
			return null;
		}

		PlanNode[] childNodes = aPlanNode.getSubnodes();
		PlanNode[] newChildNodes = new PlanNode[childNodes.length];

		// create projections under subnodes
		for (int indexSubNode = 0; indexSubNode < childNodes.length; indexSubNode++) {
			Vector newProjectionsForSubNode = getSubNodeVariables(
					newVariablesToRetainForUnion, indexSubNode);
			// An existing projection is reused by replacing its retained variables rather than
			// stacking a second one.
			if (childNodes[indexSubNode] instanceof ProjectionNode) {
				childNodes[indexSubNode].setVariablesToRetain(newProjectionsForSubNode);
				newChildNodes[indexSubNode] = childNodes[indexSubNode];
			} else {
				newChildNodes[indexSubNode] = aPlanNode.getPlanTree().createProjectionNode(
						newProjectionsForSubNode);
				newChildNodes[indexSubNode]
						.setSubnodes(new PlanNode[] { childNodes[indexSubNode] });
			}
		}
		aPlanNode.setSubnodes(newChildNodes);
		aPlanNode.markApplied(this);
		return new PlanNode[] { aPlanNode };
	}


	/**
	 * Get an equivalent variable of that of union in set of subnodes<br/>
	 * e.g : union variables is #Id&VIEW1.ID that is needed by nodes in index 0 and 2<br/>
	 * if subnodeindex is 0, this method returns a vector containing a single column #Id<br/>
	 * if subnodeindex is 1, this method returns a vector containing a none<br/>
	 * if subnodeindex is 2, this method returns a vector containing VIEW1.ID<br/>
	 * 
	 * @param unionVariables
	 *            union set variables
	 * @param indexSubnode
	 *            subnode index this projection is for
	 * @return a vector of variables
	 */
	private Vector getSubNodeVariables(Vector unionVariables, int indexSubnode) {
		int nbVariables = unionVariables.size();
		Vector theResult = new Vector(nbVariables);
		for (int i = 0; i < nbVariables; i++) {
			// Picks the branch variable at this index from each set variable, so every branch gets
			// columns in the same order as the union.
			theResult.add(((PlanSetVariable) unionVariables.get(i)).getVariables()[indexSubnode]);
		}
		return theResult;
	}
}
