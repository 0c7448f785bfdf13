/*
 * Builds an order-preserving hash join, whose plan keeps the sort order of the right (probe)
 * input. The constructor fixes the algorithm to HASH_HOP and records the variables to retain.
 * toQueryPlan first turns both subnodes into subplans. It then maps each ordered key and each key
 * pair to column positions in the subnodes' output vectors and picks a common comparison type for
 * each pair. Finally it asks the factory for an executable or a submittable plan, depending on
 * stillLocal.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.engine.semantic.TypeCheck;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Vector;

final class HashOrderPreservingJoinNodeImpl extends HashJoinNodeImpl {

	/**
	 * A constant defining the node type.
	 */
	public final NodeType getNodeType() {
		return NodeType.ORDER_PRESERVING_HASH_JOIN;
	}

	/*
	 * Order preserving join must preserve the sortings specified on the probe subquery.
	 */
	HashOrderPreservingJoinNodeImpl(PlanNodeImpl aParent, PlanTreeImpl aPlanTree, Vector leftKeys, Vector rightKeys,
	        int joinType, PlanVariable[] orderKeys, int[] keysOrder, Vector variablesToRetain) throws LeSelectException {
		// The order keys and keysOrder are handled by the base class. The variables to retain are
		// recorded only after the base object exists.
		super(aParent, aPlanTree, leftKeys, rightKeys, joinType, HashJoinNode.HASH_HOP, HashJoinNode.HASH_HOP,
		        orderKeys, keysOrder);
		setVariablesToRetain(variablesToRetain);
	}

	/*
	 * Generate a query plan for the HOP.
	 */
	protected final QueryPlan toQueryPlan(QueryPlanFactory theQPFactory, boolean stillLocal) throws LeSelectException {
		PlanNodeImpl leftSubnode = doGetLeftSubnode();
		PlanNodeImpl rightSubnode = doGetRightSubnode();
		// Both subplans are generated with the same stillLocal flag as this node.
		QueryPlan leftSubplan = subToQueryPlan(theQPFactory, stillLocal, leftSubnode);
		QueryPlan rightSubplan = subToQueryPlan(theQPFactory, stillLocal, rightSubnode);
		// Get the output vector of the two subnodes
		Vector theBuildPlanOutputVector = leftSubnode.getOutputVariables();
		Vector theProbePlanOutputVector = rightSubnode.getOutputVariables();
		// Preserve the order of the probe plan --- indeces are those of the right plan
		boolean[] orderOnKeys = getOrderOnKeys();
		PlanVariable[] orderedKeys = getOrderKeys();
		int nbOrderedKeys = orderedKeys.length;
		int[] orderByRightIndeces = new int[nbOrderedKeys];
		Collation[] orderKeysCollations = new Collation[nbOrderedKeys];
		// Example: with probe output [a, b, c] and ordered keys [c, a], orderByRightIndeces
		// becomes [2, 0]. A key absent from the probe output is an internal error.
		for (int indexOrderedKeys = 0; indexOrderedKeys < nbOrderedKeys; indexOrderedKeys++) {
			// Find each ordered key in the right plan output vector
			int theIndice = theProbePlanOutputVector.indexOf(orderedKeys[indexOrderedKeys]);

			if (theIndice < 0) { throw NewOptimizerExceptionHelper
			        .internalError("Ordered Key not found in probe plan for HOP"); }
			orderByRightIndeces[indexOrderedKeys] = theIndice;
			// Every order key is compared with the plan tree's comparison collation.
			orderKeysCollations[indexOrderedKeys] = getPlanTree().getCompCollation();
		}

		int nbKeys = getLeftKeys().size();
		int[] buildPlanIndices = new int[nbKeys];
		int[] probePlanIndices = new int[nbKeys];
		int[] conversionTypes = new int[nbKeys];
		Collation[] collations = new Collation[nbKeys];
		// Left key i is looked up in the build output and right key i in the probe output, so both
		// key lists must have the same length.
		for (int indexKeys = 0; indexKeys < nbKeys; indexKeys++) {
			PlanVariable theKey = (PlanVariable) getLeftKeys().get(indexKeys);
			int theIndice = theBuildPlanOutputVector.indexOf(theKey);

			if (theIndice < 0) { throw NewOptimizerExceptionHelper
			        .internalError("Right key not found in HOP probe plan output vector"); }
			buildPlanIndices[indexKeys] = theIndice;
			int theBuildType = theKey.getType();

			theKey = (PlanVariable) getRightKeys().get(indexKeys);
			theIndice = theProbePlanOutputVector.indexOf(theKey);
			if (theIndice < 0) { throw NewOptimizerExceptionHelper
			        .internalError("Left key not found in HOP build plan output vector"); }
			probePlanIndices[indexKeys] = theIndice;
			int theProbeType = theKey.getType();

			// The common type is the one an equality between the two key types converts to. A
			// negative result means the types cannot be compared and stops plan generation.
			int theCommonType = TypeCheck.binaryTypeConversion(theBuildType, ExpressionNode.ExpressionNodeType.EQUAL,
			        theProbeType);
			if (theCommonType < 0) { throw NewOptimizerExceptionHelper
			        .internalError("HOP  between variables of incompatible type"); }
			conversionTypes[indexKeys] = theCommonType;
			collations[indexKeys] = getPlanTree().getCompCollation();
		}
		// Only the executable form gets the collations. In both forms the boolean argument is true
		// only for a right outer join.
		if (stillLocal) {
			return theQPFactory.genExecutableHashJoinOrderPreserving(leftSubplan, rightSubplan,
			        getJoinType() == HashJoinNode.OUTER_RIGHT, buildPlanIndices, probePlanIndices, orderByRightIndeces,
			        orderOnKeys, conversionTypes, collations, orderKeysCollations, computeColumnsToRetain());
		} else {
			return theQPFactory.genSubmitableHashJoinOrderPreserving(leftSubplan, rightSubplan,
			        getJoinType() == HashJoinNode.OUTER_RIGHT, buildPlanIndices, probePlanIndices, orderByRightIndeces,
			        orderOnKeys, computeColumnsToRetain());
		}
	}
}
