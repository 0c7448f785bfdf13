package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Base for all binary joins; the left subnode is index 0 and the right is index 1.
 */
abstract class JoinNodeImpl extends PlanNodeImpl implements JoinNode {

	private PlanNodeImpl leftSubnode;

	private PlanNodeImpl rightSubnode;

	public boolean hasStore(int side) {
		return true;
	}

	public boolean consumeMemory() {
		return true;
	}

	protected PlanNodeImpl[] doGetSubnodes() {
		PlanNodeImpl[] result = { leftSubnode, rightSubnode };

		return result;
	}

	public final PlanNode getLeftSubnode() {
		return doGetLeftSubnode();
	}

	public final PlanNode getRightSubnode() {
		return doGetRightSubnode();
	}

	protected final PlanNodeImpl doGetLeftSubnode() {
		return leftSubnode;
	}

	protected final PlanNodeImpl doGetRightSubnode() {
		return rightSubnode;
	}

	/**
	 * Exactly two subnodes are required, in left then right order.
	 */
	protected void doSetSubnodes(PlanNodeImpl[] newSubnodes) throws LeSelectException {
		if (newSubnodes.length != 2) { throw NewOptimizerExceptionHelper
		        .internalError("setSubnodes: JoinNode requires two subnodes"); }
		leftSubnode = newSubnodes[0];
		rightSubnode = newSubnodes[1];
	}

	protected void doSetIthSubnode(PlanNodeImpl newSubnode, int subnodeIndex) throws LeSelectException {
		if (subnodeIndex == 0) {
			leftSubnode = newSubnode;
		} else if (subnodeIndex == 1) {
			rightSubnode = newSubnode;
		} else {
			throw NewOptimizerExceptionHelper.internalError("setIthSubnode: JoinNode has two sub-nodes");
		}
	}

	protected JoinNodeImpl(PlanTreeImpl aPlanTree) throws LeSelectException {
		super(aPlanTree);
	}

	protected JoinNodeImpl(PlanNodeImpl aParent) throws LeSelectException {
		super(aParent);
	}

	protected JoinNodeImpl(PlanNodeImpl aParent, PlanTreeImpl aPlanTree) throws LeSelectException {
		super(aParent, aPlanTree);
	}

	/*
	 * @see PlanNodeImpl#canProduceOrder
	 */
	protected int[] doCanProduceOrder(PlanVariable[] keys, int[] orders) throws LeSelectException {
		int[] result = new int[orders.length];
		Arrays.fill(result, -1);
		return result; // No order can be produced
	}

	protected PlanNode doPushOrder(PlanVariable[] keys, int[] orders) throws LeSelectException {
		throw NewOptimizerExceptionHelper.internalError("Order cannot be pushed on joins");
	}

	/**
	 * Sorts variables by the side that outputs them; a variable found on both sides goes left
	 * only, and one found on neither side is dropped.
	 */
	protected void extractSideVars(List vars, List leftVars, List rightVars) throws LeSelectException {
		Vector leftSubPlanVars = leftSubnode.getOutputVariables();
		Vector rightSubPlanVars = rightSubnode.getOutputVariables();
		Iterator it = vars.iterator();
		while (it.hasNext()) {
			PlanVariable var = (PlanVariable) it.next();

			if (leftSubPlanVars.contains(var)) {
				leftVars.add(var);
			} else if (rightSubPlanVars.contains(var)) {
				rightVars.add(var);
			}
		}
	}

	/**
	 * Puts one-sided disjunctions into the side filter lists; a disjunction over both sides adds
	 * its variables to the join keys only when it is a single-match constraint, and other
	 * disjunctions are left out.
	 */
	protected void distributeDisjunctions(List disjunctions, List joinKeyLeft, List joinKeyRight, List filtersLeft,
	        List filtersRight) throws LeSelectException {
		Vector leftSubPlanVars = leftSubnode.getOutputVariables();
		Vector rightSubPlanVars = rightSubnode.getOutputVariables();
		Iterator it = disjunctions.iterator();
		List leftVars = new ArrayList();
		List rightVars = new ArrayList();
		while (it.hasNext()) {
			Disjunction theDisjunction = (Disjunction) it.next();
			leftVars.clear();
			rightVars.clear();
			// 0: left side only, 1: right side only, 2: both sides
			int side = theDisjunction.computeSide(leftSubPlanVars, rightSubPlanVars, leftVars, rightVars);
			if (side == 0) {
				filtersLeft.add(theDisjunction);
			} else if (side == 1) {
				filtersRight.add(theDisjunction);
			} else if (side == 2
			        && theDisjunction.isSingleMatchConstraint(leftVars, rightVars)) {
				joinKeyLeft.addAll(leftVars);
				joinKeyRight.addAll(rightVars);
			}
		}
	}

	/*
	 * @see PlanNodeImpl#hasKey
	 */
	public boolean hasKey(List candidateKey, List filters) throws LeSelectException {
		CandidateKey possibleCandidateKey = getPossibleKey(candidateKey, filters);
		// 1: has key, 0: does not have key, otherwise not yet known
		int hasKey = possibleCandidateKey.hasKey();
		if (hasKey == 1) {
			return true;
		}
		if (hasKey == 0) {
			return false;
		}
		List joinKeyLeft = new ArrayList();
		List joinKeyRight = new ArrayList();
		List filtersLeft = new ArrayList();
		List filtersRight = new ArrayList();
		distributeDisjunctions(filters, joinKeyLeft, joinKeyRight, filtersLeft, filtersRight);
		// With no usable join key, every row can match many rows, so no key can hold.
		if (joinKeyLeft.size() == 0) {
			possibleCandidateKey.setHasKey(0);
			return false;
		}
		boolean areJoinKeyLeft = leftSubnode.hasKey(joinKeyLeft, filtersLeft);
		boolean areJoinKeyRight = rightSubnode.hasKey(joinKeyRight, filtersRight);
		if (!areJoinKeyLeft && !areJoinKeyRight) {
			possibleCandidateKey.setHasKey(0);
			return false;
		}
		// There is a join predicate on at least one side of the join
		// check if the union of this join predicate and the filters
		// on the side containing the join predicate make up a key.
		List varsR = new ArrayList();
		List varsL = new ArrayList();
		extractSideVars(candidateKey, varsL, varsR);
		// A unique left join key means each right row matches at most one left row, so a key on
		// the right part is enough.
		if (areJoinKeyLeft) {
			boolean keyOnRight = rightSubnode.hasKey(varsR, filtersRight);
			if (keyOnRight) {
				possibleCandidateKey.setHasKey(1);
				return true;
			}
		}

		if (areJoinKeyRight) {
			boolean keyOnLeft = leftSubnode.hasKey(varsL, filtersLeft);
			if (keyOnLeft) {
				possibleCandidateKey.setHasKey(1);
				return true;
			}
		}

		possibleCandidateKey.setHasKey(0);
		return false;
	}

	public boolean returnsEmptyResult() throws LeSelectException {
		// An inner-join view: one empty input makes the whole result empty; null subnodes are
		// skipped.
		if (leftSubnode != null && leftSubnode.returnsEmptyResult() || rightSubnode != null
		        && rightSubnode.returnsEmptyResult()) { return true; }
		return false;
	}

	/*
	 * Compute an estimate of the cardinality of an inner join.
	 */
	protected long computeCardinalityForOuterNone(boolean areJoinKeyLeft, long leftNbdistinct,
	        boolean areJoinKeyRight, long rightNbdistinct, long leftCardinality, long rightCardinality) {
		if (TraceLog.S.wouldTrace()) {
			TraceLog.S("compute cardinality :leftCard:" + leftCardinality + "leftdistinct:" + leftNbdistinct
			        + "rightVard: " + rightCardinality + "rightdistinct:" + rightNbdistinct + "rightKeys: "
			        + areJoinKeyRight + "leftKeys: " + areJoinKeyLeft);
		}
		// At least one of the two plans must have a unique key over the join predicates
		// on both sides in order to have a deterministic cardinality
		// (big costs assumed in all other cases)

		long cardinality = -1;
		// When both sides are unique on the keys, the result is bounded by the smaller side, for
		// example 100 and 40 give 40.
		if (areJoinKeyLeft && areJoinKeyRight) {
			if (leftCardinality < 0 && rightCardinality > 0) {
				cardinality = rightCardinality;
			} else if (rightCardinality < 0 && leftCardinality > 0) {
				cardinality = leftCardinality;
			} else if (leftCardinality > 0 && rightCardinality > 0) {
				cardinality = leftCardinality < rightCardinality ? leftCardinality : rightCardinality;
			}
		} else if (areJoinKeyLeft) {
			cardinality = rightCardinality; // Match of each tuple of right hand side
		} else if (areJoinKeyRight) {
			cardinality = leftCardinality; // Lets assume one tuple per leftDistinct tuples
		} else if (leftCardinality >= 0 && rightCardinality >= 0) {
			cardinality = leftCardinality > rightCardinality ? leftCardinality : rightCardinality;
			// We could have two different values on the join keys
			cardinality = (long) (cardinality * 1.0);
		} else {
			cardinality = -1; // We cannot do better
		}
		// Estimates from distinct counts can only lower the estimate. For example, left 1000,
		// right 500, right distinct 50 gives 1000 * (500 / 50) = 10000. The divisions are integer
		// divisions, and a distinct count of 0 would throw.
		if (leftCardinality > 0 && rightCardinality > 0) {
			long cardBySelFromRight = -1, cardBySelFromLeft = -1;
			if (rightNbdistinct != -1) {
				cardBySelFromRight = leftCardinality * (rightCardinality / rightNbdistinct);
			}

			if (leftNbdistinct != -1) {
				cardBySelFromLeft = rightCardinality * (leftCardinality / leftNbdistinct);
			}
			long selCard = cardBySelFromRight;
			if (cardBySelFromLeft > 0 && cardBySelFromLeft > cardBySelFromRight) {
				selCard = cardBySelFromLeft;
			}
			if (selCard > 0 && (cardinality < 0 || cardinality > selCard)) {
				cardinality = selCard;
			}
		}
		return cardinality;
	}

	protected long computeCardinalityForLeftOuter(boolean areJoinKeyLeft, boolean areJoinKeyRight, long leftCardinality,
	        long rightCardinality) {
		long cardinality = -1;
		// At least one of the two plans must have a unique key over the join predicates
		// on both sides in order to have a deterministic cardinality
		// (big costs assumed in all other cases)
		if (areJoinKeyRight) {
			cardinality = leftCardinality;
		} else if (leftCardinality > 0) {
			cardinality = (long) (leftCardinality * 1.0);
		}
		return cardinality;
	}

	protected long computeCardinalityForRightOuter(boolean areJoinKeyLeft, boolean areJoinKeyRight,
	        long leftCardinality, long rightCardinality) {
		long cardinality = -1;
		if (areJoinKeyLeft) {
			cardinality = rightCardinality;
		} else if (rightCardinality > 0) {
			cardinality = (long) (rightCardinality * 1.0);
		}
		return cardinality;
	}

	/*
	 * Full outer join with keys on both sides : join is the maximum of the two cardinalities.
	 */
	protected long computeCardinalityForFullOuter(boolean areJoinKeyLeft, boolean areJoinKeyRight, long leftCardinality,
	        long rightCardinality) {
		long cardinality = -1;
		// At least one of the two plans must have a unique key over the join predicates
		// on both sides in order to have a deterministic cardinality
		// (big costs assumed in all other cases)
		if (areJoinKeyLeft && areJoinKeyRight) {
			// Unlike the inner case, a negative (unknown) side is the one returned, and with both
			// known the larger side wins.
			if (leftCardinality < 0 && rightCardinality > 0) {
				cardinality = leftCardinality;
			} else if (rightCardinality < 0 && leftCardinality > 0) {
				cardinality = rightCardinality;
			} else if (leftCardinality > 0 && rightCardinality > 0) {
				cardinality = leftCardinality < rightCardinality ? rightCardinality : leftCardinality;
			}
		} else if (areJoinKeyLeft) {
			cardinality = rightCardinality; // Match of each tuple of right hand side
		} else if (areJoinKeyRight) {
			cardinality = leftCardinality; // Lets assume one tuple per leftDistinct tuples
		} else if (leftCardinality >= 0 && rightCardinality >= 0) {
			cardinality = leftCardinality > rightCardinality ? leftCardinality : rightCardinality;
			// We could have two different values on the join keys
			cardinality = (long) (cardinality * 1.0);
		} else { // We cannot do better
			cardinality = -1;
		}
		return cardinality;
	}

	/**
	 * The left subnode is searched first, so a variable shared by both sides resolves to the left.
	 */
	public ColumnInfo getColumnInfo(PlanVariable variable) throws LeSelectException {
		List outputVars = leftSubnode.getOutputVariables();
		PlanVariable var = variable.searchEqualVariable(outputVars);
		if (var != null) {
			return leftSubnode.getColumnInfo(var);
		}
		outputVars = rightSubnode.getOutputVariables();
		var = variable.searchEqualVariable(outputVars);
		if (var != null) {
			return rightSubnode.getColumnInfo(var);
		}
		TraceLog.M("VARIABLE NOT FOUND" + variable + "IN" + this);
		throw NewOptimizerExceptionHelper.internalError("sub variable of Join node  not Found");
	}

	/**
	 * Collects the constraints on the given variable from the subnode producing it.
	 * 
	 * @param var
	 * @param result
	 * @throws LeSelectException
	 */
	public void getUnderlyingConstraints(PlanVariable var, List result) throws LeSelectException {
		List cpOutput = leftSubnode.getOutputVariables();
		PlanVariable cpVar = var.searchEqualVariable(cpOutput);
		if (cpVar != null) {
			leftSubnode.getUnderlyingConstraints(cpVar, result);
		} else {
			cpOutput = rightSubnode.getOutputVariables();
			cpVar = var.searchEqualVariable(cpOutput);
			if (cpVar != null) {
				rightSubnode.getUnderlyingConstraints(cpVar, result);
			} else {
				throw NewOptimizerExceptionHelper.internalError("sub variable of Join node  not Found");
			}
		}
	}

	/**
	 * Method removeDuplicates.
	 * 
	 * @return boolean
	 */
	public boolean removeDuplicates() {
		return false;
	}

	/**
	 * Method removeDuplicates.
	 * 
	 * @param variables
	 * @return boolean
	 */
	public boolean removeDuplicates(List variables) {
		return false;
	}

	public boolean isDuplicateSensitive() {
		return false;
	}
}
