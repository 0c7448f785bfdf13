package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Implementation for the logical Nested loop Join
 * 
 */
class NLJoinNodeImpl
		extends
			JoinNodeImpl
		implements
			NLJoinNode
{

	/*
	 * Conjunction to be applies on each lines of the product of the two inputs
	 */
	private Conjunction conjunction;

	// /////////////////////////
	//
	// DISPLAY
	//
	// /////////////////////////

	/**
	 * @see com.torvevia.datafederator.server.engine.optimizer.NLJoinNode#getNodeType()
	 */
	public final NodeType getNodeType()
	{
		return NodeType.NL_JOIN;
	}

	// /////////////////////////
	//
	// COST
	//
	// /////////////////////////

	/**
	 * @see com.torvevia.datafederator.server.engine.optimizer.NLJoinNodeImpl#computeCost()
	 */
	public CostInfo computeCost() throws LeSelectException
	{

		CostInfo theInnerSCI;
		CostInfo theOuterSCI;

		// //////////////////
		// COST
		// Cost of the Cartesian product
		// //////////////////

		theInnerSCI = getLeftSubnode().computeCost();
		theOuterSCI = getRightSubnode().computeCost();

		// The product of both cardinalities is scaled down by 0.0001; for example 1000 rows by 500
		// rows adds 50 to the cost.
		double computationCost = theInnerSCI.getCardinality()
				* theOuterSCI.getCardinality() * 0.0001;

		//
		// set predicate cost
		//

		// The cost is accumulated upward
		theInnerSCI.addCost(theOuterSCI.getCost());
		// add the computation cost only if the site cannot optimize
		if (!getLocalization().canOptimize())
		{
			theInnerSCI.addCost(computationCost);
		}

		// //////////////////
		// CARDINALITY
		// //////////////////

		List filters = new ArrayList();

		// Copies the disjunctions into a new list so that splitting them into keys and filters
		// leaves the conjunction untouched.
		for (int i = 0; i < conjunction.countDisjunctions(); i++)
		{
			filters.add(conjunction.getDisjunction(i));
		}

		List joinKeyLeft = new ArrayList();
		List joinKeyRight = new ArrayList();
		List filtersLeft = new ArrayList();
		List filtersRight = new ArrayList();

		// compute the join key to create the candidate
		// key for each side

		distributeDisjunctions(filters, joinKeyLeft, joinKeyRight,
				filtersLeft, filtersRight);

		// Whether each side's join columns form a key drives the cardinality estimate below.
		boolean areJoinKeyLeft = getLeftSubnode().hasKey(joinKeyLeft,
				filtersLeft);
		boolean areJoinKeyRight = getRightSubnode().hasKey(joinKeyRight,
				filtersRight);

		long leftNbdistinct = computeNbOfDistinctValues(joinKeyLeft);
		long rightNbdistinct = computeNbOfDistinctValues(joinKeyRight);

		long leftCardinality = theInnerSCI.getCardinality();
		long rightCardinality = theOuterSCI.getCardinality();

		long cardinality = 0;

		// This uses the inner-join estimate, as a nested loop join here has no outer side.
		cardinality = computeCardinalityForOuterNone(areJoinKeyLeft,
				leftNbdistinct, areJoinKeyRight, rightNbdistinct,
				leftCardinality, rightCardinality);

		theInnerSCI.setCardinality(cardinality);

		return theInnerSCI;
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.optimizer.NLJoinNodeImpl#toQueryPlan(com.torvevia.datafederator.server.engine.common.QueryPlanFactory,
	 *      boolean)
	 */
	protected QueryPlan toQueryPlan(QueryPlanFactory theQPFactory,
			boolean stillLocal) throws LeSelectException
	{
		// Nothing special for the children, just call their toQueryPlan() method
		QueryPlan leftSubplan = subToQueryPlan(theQPFactory, stillLocal, this
				.doGetLeftSubnode());
		QueryPlan rightSubplan = subToQueryPlan(theQPFactory, stillLocal, this
				.doGetRightSubnode());

		Vector theInputVars = this.doGetOutputVariables();

		// get the expression tree
		ExpressionTree theETree = makeConjunctionTree(this.conjunction,
				theInputVars);

		// Nested loop Join : Cannot choose best inner

		boolean storeLeft = false;

		// A still-local plan yields an executable join; otherwise it yields a submittable one sent
		// to the remote site.
		if (stillLocal)
		{
			return theQPFactory.genExecutableNestedLoopJoin(leftSubplan,
					rightSubplan, storeLeft, theETree, computeColumnsToRetain());
		}
		else
		{
			return theQPFactory.genSubmitableNestedLoopJoin(leftSubplan,
					rightSubplan, storeLeft, theETree, computeColumnsToRetain());
		}
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.optimizer.Conjunction#getUsedVariables()
	 */
	public List getUsedVariables()
	{
		return this.conjunction.getVariables();
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object alter)
	{
		if (alter == null ||
				!alter.getClass().equals(this.getClass()))
		{
			return false;
		}
		else
		{
			// First get rid of simple cases
			return this.conjunction.equals(((NLJoinNodeImpl) alter).conjunction)
					&& super.equals(alter) ;
		}
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public final int hashCode()
	{
		// Hash code combines the node's structure and its conjunction
		int theResult = super.hashCode() ^ this.conjunction.hashCode();
		return theResult;
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#shallowClone()
	 */
	public final PlanNode shallowClone()
	{
		NLJoinNodeImpl theCopy = (NLJoinNodeImpl) super.shallowClone();
		// The conjunction is cloned so edits to the copy's predicates do not change this node.
		theCopy.conjunction = (Conjunction) theCopy.conjunction.clone();
		return theCopy;
	}

	//
	// Disjunction container interface 
	//
	
	/**
	 * @see com.torvevia.datafederator.server.engine.optimizer.DisjunctionContainer#getDisjunction(int)
	 */
	public final Disjunction getDisjunction(int indexDisj)
	{
		return this.conjunction.getDisjunction(indexDisj);
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.optimizer.DisjunctionContainer#getExprVariables(int)
	 */
	public final List getExprVariables(int indexDisj)
	{
		return this.conjunction.getDisjunction(indexDisj).getVariables();
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.optimizer.DisjunctionContainer#countDisjunctions()
	 */
	public final int countDisjunctions()
	{
		return this.conjunction.countDisjunctions();
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.optimizer.DisjunctionContainer#addDisjunction(com.torvevia.datafederator.server.engine.optimizer.Disjunction)
	 */
	public final boolean addDisjunction(Disjunction aDisjunction)
			throws LeSelectException
	{
		// Cached information only needs resetting when the conjunction actually changed.
		if (this.conjunction.addDisjunction(aDisjunction))
		{
			// First reset cached information
			this.resetCachedInfo();
			// Return flag to signal that the change happen
			return true;
		}

		// cached information not impacted 
		return false;
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.optimizer.DisjunctionContainer#removeDisjunction(com.torvevia.datafederator.server.engine.optimizer.Disjunction)
	 */
	public final boolean removeDisjunction(Disjunction aDisjunction)
			throws LeSelectException
	{

		if (this.conjunction.removeDisjunction(aDisjunction))
		{
			// First reset cached information
			this.resetCachedInfo();

			// Return flag to signal node become empty
			if (this.conjunction.countDisjunctions() == 0)
			{
				return true;
			}
			return false;
		}

		// in this case, this is an error because we must impact this node
		// cached information must be reset
		throw NewOptimizerExceptionHelper.internalError(
				"disjunction to remove from Nested Loop Join cannot be found");
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.optimizer.PlanNodeImpl#toIndentedString(java.lang.String)
	 */
	protected final String toIndentedString(String prefix)
	{
		StringBuffer sb = new StringBuffer();
		// With no disjunctions the node is displayed as a Cartesian product.
		if (this.conjunction.countDisjunctions() == 0)
		{
			sb.append(prefix + "(CartesianProduct on ");
		}
		else
		{
			sb.append(prefix + "(NestedLoopJoin on ");
		}

		sb.append(this.getLocalization());

		sb.append("\n");

		sb
				.append(((PlanNodeImpl) this.getLeftSubnode())
						.toIndentedString(prefix + "    "));
		sb.append("\n");

		sb
				.append(((PlanNodeImpl) this.getRightSubnode())
						.toIndentedString(prefix + "    "));
		sb.append("\n");

		if (this.conjunction.countDisjunctions() > 0)
		{

			String s = this.conjunction.toString();

			// Newlines in the conjunction text are flattened so it fits on one indented line.
			sb.append(prefix + "   " + s.replace('\n', ' '));
			sb.append("\n");
		}

		sb.append(prefix + "    {" + this.getVariablesToRetain() + "}");
		sb.append("\n");

		sb.append(prefix + ")");
		return sb.toString();
	}

	// /////////////////////////
	//
	// CONSTRUCTOR
	//
	// /////////////////////////

	NLJoinNodeImpl(PlanNodeImpl aParent, Conjunction aConjunction)
			throws LeSelectException
	{
		super(aParent);
		this.conjunction = aConjunction;
	}

	NLJoinNodeImpl(PlanTreeImpl aPlanTree, Conjunction aConjunction)
			throws LeSelectException
	{
		super(aPlanTree);
		this.conjunction = aConjunction;
	}

	/**
	 * As the Nested loop join has no key by itself, it adds its conjunction
	 * to the filters and delegates the test to the join implementation
	 */
	public boolean hasKey(List candidateKey, List filters)
			throws LeSelectException
	{
		// Check cache
		CandidateKey possibleCandidateKey = this.getPossibleKey(candidateKey,
				filters);

		// The cached key test is three-valued: 1 is true, 0 is false and anything else means not
		// yet computed.
		int hasKey = possibleCandidateKey.hasKey();
		if (hasKey == 1)
		{
			return true;
		}
		else if (hasKey == 0)
		{
			return false;
		}

		// add the conjunction to the constraints

		for (int i = 0; i < this.conjunction.countDisjunctions(); i++)
		{
			// The conjunction is appended to the caller's filters list, so the caller sees these
			// extra entries after the call.
			filters.add(this.conjunction.getDisjunction(i));
		}

		boolean hk = super.hasKey(candidateKey, filters);
		// The result is cached so later calls with the same key and filters skip the computation.
		possibleCandidateKey.setHasKey(hk ? 1 : 0);

		return hk;
	}

	/**
	 * Compute underlying constraint by finding which child is producer for var
	 * key
	 * 
	 * @see com.torvevia.datafederator.server.engine.optimizer.PlanNodeImpl#getUnderlyingConstraints(com.torvevia.datafederator.server.engine.optimizer.PlanVariable,
	 *      java.util.List)
	 */
	public void getUnderlyingConstraints(PlanVariable var, List result)
			throws LeSelectException
	{
		super.getUnderlyingConstraints(var, result);
	}

	// //////////////
	//
	// push predicates
	//
	// //////////////

	/**
	 * Nested loop join can push predicate under
	 */
	public boolean isPSJNode()
	{
		return true;
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.optimizer.PlanNodeImpl#canPushSelectionUnder()
	 */
	public boolean canPushSelectionUnder()
	{
		return true;
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#pushNullRejectedVars(java.util.List)
	 */
	public PlanNode pushNullRejectedVars(List nullRejectedVars)
			throws LeSelectException
	{
		List newRejectedVars = null;
		if (this.conjunction != null &&
				this.conjunction.countDisjunctions() > 0)
		{
			// start from the variables null-rejected by the conjunction
			newRejectedVars = new ArrayList();
			newRejectedVars.addAll(this.conjunction.getNullRejectedVariables());
		}

		if (newRejectedVars == null)
		{
			// Without a conjunction the caller's list is used directly, so later additions also go
			// into it.
			newRejectedVars = nullRejectedVars;
		}
		else
		{
			// add only new elements
			for (int i = 0; i < nullRejectedVars.size(); i++)
			{
				if (!newRejectedVars.contains(nullRejectedVars.get(i)))
				{
					newRejectedVars.add(nullRejectedVars.get(i));
				}
			}
		}
		//
		// Transmit the nullrejected var to the subnodes
		//
		List leftNullrejected = this.getLeftSubnode().getProducedVariablesIn(
				newRejectedVars);
		List rightNullrejected = this.getRightSubnode()
				.getProducedVariablesIn(newRejectedVars);

		PlanNode newLeftSubnode = this.getLeftSubnode().pushNullRejectedVars(
				leftNullrejected);
		PlanNode newRightSubnode = this.getRightSubnode().pushNullRejectedVars(
				rightNullrejected);

		this.setLeftSubnode(newLeftSubnode);
		this.setRightSubnode(newRightSubnode);

		// Variables rejected on either side are added back to the caller's list without duplicates
		// before the IS NULL predicates are checked.
		for (int i = 0; i < leftNullrejected.size(); i++)
		{
			if (!nullRejectedVars.contains(leftNullrejected.get(i)))
			{
				nullRejectedVars.add(leftNullrejected.get(i));
			}
		}

		for (int i = 0; i < rightNullrejected.size(); i++)
		{
			if (!nullRejectedVars.contains(rightNullrejected.get(i)))
			{
				nullRejectedVars.add(rightNullrejected.get(i));
			}
		}

		//
		// Eliminate IS NULL predicates of the conjunction
		//
		if (this.conjunction.eliminateIsNullPredicates(nullRejectedVars))
		{
			EmptyNode emptyNode = this.getPlanTree().createEmptyNode();
			emptyNode.setSubnode(this);
			emptyNode.setLocalization(this.getLocalization());
			this.markOptimized();
			emptyNode.markOptimized();
			return emptyNode;
		}

		return this;
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.optimizer.PlanNodeImpl#hasStore(int)
	 */
	public boolean hasStore(int sidePos)
	{
		// Nested loop never requests a store
		return false;
	}

	private void distributeDisjunctions(
			DisjunctionEvalGroupInfo disjunctionInfo,
			List disjunctionsToPush[], List disjunctionstoKeep)
			throws LeSelectException
	{
		PlanNode[] subnodes = this.getSubnodes();
		List leftVars = subnodes[0].getOutputVariables();
		List rightVars = subnodes[1].getOutputVariables();

		List leftConstants = new ArrayList();
		List rightConstants = new ArrayList();

		for (int i = 0; i < disjunctionInfo.getNbDisjunctions(); i++)
		{
			boolean isPushed = false;

			OneDisjunctionPushInfo disjI = disjunctionInfo
					.getDisjunctionPushInfo(i);
			List inputVariables = disjI.getInputVariables();
			List constantVars = disjI.getConstantEvalVariables();

			// A disjunction goes to the left side first when both sides produce all its inputs.
			if (leftVars.containsAll(inputVariables))
			{
				// can be pushed on the left side
				// we compute the constants that will also be pushed on the right side
				List pushedOnOtherSide = new ArrayList();
				List notPushedOnOtherSide = new ArrayList();
				// the otherside pushed vars are the far vars  of the left side or filters
				// of the other side
				List otherSidePushedConstants = rightConstants;
				List thisSidePushedConstants = leftConstants;

				// Constants already pushed to the other side go into a duplicated disjunction; the
				// rest are remembered as pushed on this side.
				this.dispatch(constantVars, otherSidePushedConstants,
						pushedOnOtherSide, notPushedOnOtherSide);
				// the initial disjunction
				OneDisjunctionPushInfo toPush = disjI;

				if (pushedOnOtherSide.size() > 0)
				{
					// update disjunction with the var used that must also be pushed
					// clone, as the clone will be split to the other side
					toPush = disjI.duplicateOnConstantVariables(true,
							pushedOnOtherSide);
				}
				// save the constants pushed on this side
				for (int ie = 0; ie < notPushedOnOtherSide.size(); ie++)
				{
					if (!thisSidePushedConstants
							.contains(notPushedOnOtherSide.get(ie)))
					{
						thisSidePushedConstants.add(notPushedOnOtherSide
								.get(ie));
					}
				}

				disjunctionsToPush[0].add(toPush);
				isPushed = true;
			}
			else if (rightVars.containsAll(inputVariables))
			{
				List pushedOnOtherSide = new ArrayList();
				List notPushedOnOtherSide = new ArrayList();
				// the otherside pushed vars are the far vars  of the left side or filters
				// of the other side
				List otherSidePushedConstants = leftConstants;
				List thisSidePushedConstants = rightConstants;

				this.dispatch(constantVars, otherSidePushedConstants,
						pushedOnOtherSide, notPushedOnOtherSide);
				OneDisjunctionPushInfo toPush = disjI;
				if (pushedOnOtherSide.size() > 0)
				{
					// update disjunction with the var used that must also be pushed
					// clone, as the clone will be split to the other side
					toPush = disjI.duplicateOnConstantVariables(true,
							pushedOnOtherSide);
				}

				// save the constants pushed on this side
				for (int ie = 0; ie < notPushedOnOtherSide.size(); ie++)
				{
					if (!thisSidePushedConstants
							.contains(notPushedOnOtherSide.get(ie)))
					{
						thisSidePushedConstants.add(notPushedOnOtherSide
								.get(ie));
					}
				}
				disjunctionsToPush[1].add(toPush);

				isPushed = true;
			}

			// A disjunction using variables from both sides stays on the join.
			if (!isPushed)
			{
				disjunctionstoKeep.add(disjI);
			}
		}
	}

	/*
	 * splits one in two sublists
	 * intersect those that are in the second list (with)
	 * diff those that are not
	 */
	void dispatch(List one, List with, List intersect, List diff)
	{
		// Every element of one lands in exactly one of intersect or diff, and duplicates in one
		// are kept.
		for (int i = 0; i < one.size(); i++)
		{
			if (with.contains(one.get(i)))
			{
				intersect.add(one.get(i));
			}
			else
			{
				diff.add(one.get(i));
			}
		}
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.optimizer.PlanNodeImpl#enrichEquiSet(com.torvevia.datafederator.server.engine.optimizer.VariableQuotientSet)
	 */
	public void enrichEquiSet(VariableQuotientSet equiSet)
	{
		if (this.conjunction != null)
		{
			this.conjunction.enrichEquiSet(equiSet);
		}
		PlanNode[] subnodes = getSubnodes();
		for (int i = 0; i < subnodes.length; i++)
		{
			subnodes[i].enrichEquiSet(equiSet);
		}
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.optimizer.PlanNodeImpl#computeUsefulVariables(java.util.List)
	 */
	public void computeUsefulVariables(List inputVariables)
	{
		if (conjunction != null)
		{
			// keep the variables used by the conjunction
			inputVariables.addAll(conjunction.getVariables());
		}
		super.computeUsefulVariables(inputVariables);
	}

	/**
	 * We add the conjuction to the equiset to see equi class
	 * 
	 * @see com.torvevia.datafederator.server.engine.optimizer.JoinNodeImpl#enrichEquiSetWithoutOJ(com.torvevia.datafederator.server.engine.optimizer.VariableQuotientSet)
	 */
	public void enrichEquiSetWithoutOJ(VariableQuotientSet equiSet)
	{
		if (this.conjunction != null)
		{
			this.conjunction.enrichEquiSet(equiSet);
		}
		PlanNode[] subnodes = getSubnodes();
		for (int i = 0; i < subnodes.length; i++)
		{
			subnodes[i].enrichEquiSetWithoutOJ(equiSet);
		}
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.optimizer.PlanNodeImpl#attachStatistics()
	 */
	public void attachStatistics()
	{

		// For the joinNode, just store the disjunctions of the conjunction;
		// without any, this is a cartesian product.

		List disjs = new ArrayList();
		for (int i = 0; i < this.countDisjunctions(); i++)
		{
			disjs.add(this.getDisjunction(i));
		}
		// With no disjunctions the statistics are those of a plain Cartesian product.
		if (disjs.size() == 0)
		{
			this.addOrReplaceAnnotation(new CartesianProductStatisticsAnnotation(
					this));
		}
		else
		{
			this.addOrReplaceAnnotation(new NLStatisticsAnnotation(this, disjs));
		}
	}

}
