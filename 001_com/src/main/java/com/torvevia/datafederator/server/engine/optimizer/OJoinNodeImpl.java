/*
 * Models an outer join in the optimizer's plan tree as one conjunction of join disjunctions plus a
 * join type: LEFT, RIGHT or FULL, or HashJoinNode.OUTER_NONE after rewriting. Many methods first
 * split the disjunctions into per-side join keys and filters with distributeDisjunctions, then ask
 * the subnodes about keys, cost, emptiness or constraints. toQueryPlan turns the node into an
 * executable or submittable factory plan. pushNullRejectedVars receives null-rejected variables
 * from above. It can narrow the join type, replace a side or the whole node with an EmptyNode, or
 * turn the node into a filter over a nested-loop join.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

class OJoinNodeImpl extends JoinNodeImpl implements OJoinNode{
	/**
	 * Join predicates, one Disjunction per entry. Cost, plan generation, key checks, bind-join
	 * extraction and null-rejection rewriting all read it; add and remove go through this class so
	 * cached info is reset.
	 */
	private Conjunction conjunction;
	/**
	 * Holds a CommonOJoinNode constant, or HashJoinNode.OUTER_NONE once pushNullRejectedVars
	 * leaves no side null-producing. computeCost and toQueryPlan throw for any value other than
	 * LEFT, RIGHT or FULL.
	 */
	private int outerJoinType;
	// ***   Debut de l'implementation de PlanNode ***
	public final NodeType getNodeType() { return NodeType.OUTER_JOIN; }
	// ***   Fin de l'implementation de PlanNode    ***
	public final int getOuterJoinType(){return outerJoinType;}
	/**
	 * Stores the value as given. Unlike addDisjunction, it does not call resetCachedInfo.
	 */
	public void setOuterJoinType(int ojType)
	{
		outerJoinType = ojType;
	}

	/**
	 * Keeps, in conjunction order, each disjunction that isSingleMatchConstraint accepts against
	 * the left and right output variables. It returns an empty list when none qualify.
	 */
	public List getSingleMatchConstraints() throws LeSelectException {
		List result = new ArrayList(); int nbDisjunctions = countDisjunctions(); Vector leftSubPlanVars = getLeftSubnode().getOutputVariables(); Vector rightSubPlanVars = getRightSubnode().getOutputVariables(); for (int indexDisjs = 0; indexDisjs < nbDisjunctions; indexDisjs++) { Disjunction theDisjunction = getDisjunction(indexDisjs); if (theDisjunction.isSingleMatchConstraint(leftSubPlanVars,
			rightSubPlanVars)) { result.add(theDisjunction); } } return result; }

	/**
	 * The result cost is the product of the two cardinalities times 0.0001, plus both subnode
	 * costs. For example, left 1000 rows at cost 5 and right 200 rows at cost 3 give
	 * 1000*200*0.0001 = 20, plus 8, which is 28.
	 */
	public CostInfo computeCost() throws LeSelectException
	{
		CostInfo theLeftSCI = getLeftSubnode().computeCost();
		CostInfo theRightSCI = getRightSubnode().computeCost();
		double computationCost = theLeftSCI.getCardinality() * theRightSCI.getCardinality() *0.0001;
		computationCost+=theLeftSCI.getCost();
		computationCost+=theRightSCI.getCost();
		CostInfo newCostInfo =null;

		List filters = new ArrayList();
		for(int i=0;i<conjunction.countDisjunctions();i++)
			filters.add(conjunction.getDisjunction(i));

		List joinKeyLeft = new ArrayList();
		List joinKeyRight = new ArrayList();
		List filtersLeft = new ArrayList();
		List filtersRight = new ArrayList();
		// Join keys and filters are computed per side, so each subnode can tell whether its join
		// keys form a key. The cardinality helpers use that answer.
		distributeDisjunctions(filters, joinKeyLeft, joinKeyRight, filtersLeft, filtersRight);
		boolean areJoinKeyLeft = getLeftSubnode().hasKey(joinKeyLeft, filtersLeft);
		boolean areJoinKeyRight = getRightSubnode().hasKey(joinKeyRight, filtersRight);

		long leftCardinality = theLeftSCI.getCardinality();
		long rightCardinality = theRightSCI.getCardinality();
		long cardinality =-1;
		// Only the three outer types have a cardinality formula; any other value raises an
		// internal error before a cost is returned.
		switch(outerJoinType)
		{
			case CommonOJoinNode.LEFT:
				cardinality = computeCardinalityForLeftOuter(areJoinKeyLeft, areJoinKeyRight, leftCardinality, rightCardinality);
				break;
			case CommonOJoinNode.RIGHT:
				cardinality = computeCardinalityForRightOuter(areJoinKeyLeft, areJoinKeyRight, leftCardinality, rightCardinality);
				break;
			case CommonOJoinNode.FULL:
				cardinality = computeCardinalityForFullOuter(areJoinKeyLeft, areJoinKeyRight, leftCardinality, rightCardinality);
				break;
			default:
				throw NewOptimizerExceptionHelper.internalError("Unknown type of nested loop  Outer join ");
		}
		// The left subnode's CostInfo object is reused and its cardinality and cost are
		// overwritten in place as the returned result.
		newCostInfo = theLeftSCI;
		newCostInfo.setCardinality(cardinality);
		newCostInfo.setCost(computationCost);
		return newCostInfo;

	}


	/**
	 * Both subplans are built first. The predicate tree is then compiled against the left output
	 * variables followed by the right ones. stillLocal picks the executable factory methods when
	 * true and the submittable ones when false; storeLeft is always passed as false.
	 */
	protected QueryPlan toQueryPlan(final QueryPlanFactory theQPFactory, boolean stillLocal)
		throws LeSelectException
	{
		QueryPlan leftSubplan  = subToQueryPlan(theQPFactory, stillLocal, doGetLeftSubnode() );
		QueryPlan rightSubplan = subToQueryPlan(theQPFactory, stillLocal, doGetRightSubnode());
		Vector theInputVars = new Vector();
		theInputVars.addAll(getLeftSubnode().getOutputVariables());
		theInputVars.addAll(getRightSubnode().getOutputVariables());
		ExpressionTree theETree = makeConjunctionTree(conjunction, theInputVars);
		QueryPlan theResult=null;
		boolean storeLeft = false;

		if (stillLocal)
		{
			switch(outerJoinType)
			{
				case CommonOJoinNode.LEFT:
					theResult =theQPFactory.genExecutableLeftOuterJoin(leftSubplan, rightSubplan, storeLeft, theETree, computeColumnsToRetain());
					break;
				case CommonOJoinNode.RIGHT:
					theResult =theQPFactory.genExecutableRightOuterJoin(leftSubplan, rightSubplan, storeLeft, theETree, computeColumnsToRetain());
					break;
				case CommonOJoinNode.FULL:
					theResult =theQPFactory.genExecutableFullOuterJoin(leftSubplan, rightSubplan, storeLeft, theETree, computeColumnsToRetain());
					break;
				default:
					throw NewOptimizerExceptionHelper.internalError("Unknown type of nested loop  Outer join ");
			}
		}
		else
		{
			switch(outerJoinType)
			{
			case CommonOJoinNode.LEFT:
					theResult =theQPFactory.genSubmitableLeftOuterJoin(leftSubplan, rightSubplan, storeLeft, theETree, computeColumnsToRetain());
					break;
				case CommonOJoinNode.RIGHT:
					theResult =theQPFactory.genSubmitableRightOuterJoin(leftSubplan, rightSubplan, storeLeft, theETree, computeColumnsToRetain());
					break;
				case CommonOJoinNode.FULL:
					theResult =theQPFactory.genSubmitableFullOuterJoin(leftSubplan, rightSubplan, storeLeft, theETree, computeColumnsToRetain());
					break;
				default:
					throw NewOptimizerExceptionHelper.internalError("Unknown type of nested loop  Outer join ");
			}
		}
		// Raised if a factory method returns null for the chosen type.
		if (theResult == null)
			throw NewOptimizerExceptionHelper.internalError("Not supported Outer Join Type");
		return theResult;
	}

	public List getUsedVariables()
	{
		return conjunction.getVariables();
	}

	/**
	 * Equality needs the exact same runtime class, equal conjunctions, the same join type, and
	 * JoinNodeImpl's own equality.
	 */
	public boolean equals(Object alter){

		if ((alter == null) || !(alter.getClass().equals(getClass())))
			return false;
		OJoinNodeImpl alterOJ =(OJoinNodeImpl)alter;
		return conjunction.equals(alterOJ.conjunction) &&
			outerJoinType==alterOJ.outerJoinType &&
			super.equals(alter);
	}

	public final int hashCode(){
		// Uses the same fields as equals. Shifting the type by 16 bits moves its small values away
		// from the low bits of the other hashes before the XOR.
		int theResult = super.hashCode() ^ conjunction.hashCode() ^ (outerJoinType << 16);
		return theResult;
	}

	public final PlanNode shallowClone()
	{
		OJoinNodeImpl theCopy = (OJoinNodeImpl)super.shallowClone();
		// The copy receives conjunction.clone() instead of the original reference. Adding to or
		// removing from one node's conjunction then works on a different Conjunction instance.
		theCopy.conjunction = (Conjunction)theCopy.conjunction.clone();
		return theCopy;
	}

	public final Disjunction getDisjunction(int indexDisj)
	{ return conjunction.getDisjunction(indexDisj); }

	public final List getExprVariables(int indexDisj)
	{ return conjunction.getDisjunction(indexDisj).getVariables(); }

	public final int countDisjunctions()
	{ return conjunction.countDisjunctions(); }

	public final boolean addDisjunction(Disjunction aDisjunction) throws LeSelectException
	{
		// Cached info is reset only when the conjunction actually accepts the disjunction;
		// otherwise false is returned and nothing changes.
		if (conjunction.addDisjunction(aDisjunction))
		{
			resetCachedInfo();
			return true;
		}
		return false;
	}

	public final boolean removeDisjunction(Disjunction aDisjunction) throws LeSelectException
	{
		// Removing a disjunction that is not present is an internal error. A successful removal
		// returns true only when it leaves the conjunction empty.
		if (!conjunction.removeDisjunction(aDisjunction))
			throw NewOptimizerExceptionHelper.internalError("disjunction to remove from Outer Join cannot be found");
		else
		{
			resetCachedInfo();
			return (conjunction.countDisjunctions()==0);
		}
	}

    protected final String toIndentedString(String prefix)
	{
		StringBuffer sb = new StringBuffer();

		// Any type other than LEFT or RIGHT, including OUTER_NONE, prints as FullOuterJoin.
		if (outerJoinType==CommonOJoinNode.LEFT)
			sb.append(prefix + "(LeftOuterJoin on");
		else if (outerJoinType==CommonOJoinNode.RIGHT)
			sb.append(prefix + "(RightOuterJoin on");
		else
			sb.append(prefix + "(FullOuterJoin on");
		sb.append("\n");
		// Each child is indented four spaces deeper. The conjunction text has its newlines turned
		// into spaces so it stays on one line.
		sb.append(((PlanNodeImpl) getLeftSubnode()).toIndentedString(prefix + "    "));
		sb.append("\n");
		sb.append(((PlanNodeImpl) getRightSubnode()).toIndentedString(prefix + "    "));
		sb.append("\n");
		String s  = conjunction.toString();
        sb.append(prefix + "   " + s.replace('\n',' '));
		sb.append("\n");
		sb.append(prefix + "   " + getVariablesToRetain());
        sb.append(prefix + ")");
		return sb.toString();
	}

    /**
     * Attaches the node under a parent node; the conjunction reference is stored as passed.
     */
    OJoinNodeImpl(PlanNodeImpl aParent, Conjunction aConjunction, int anOJType) throws LeSelectException
	{
		super(aParent);
		conjunction = aConjunction;
		outerJoinType=anOJType;
    }

    /**
     * Same as the parent-node constructor, but attaches the node directly to a plan tree.
     */
    OJoinNodeImpl(PlanTreeImpl aPlanTree, Conjunction aConjunction, int anOJType) throws LeSelectException
	{
		super(aPlanTree);
		conjunction = aConjunction;
		outerJoinType=anOJType;
	}


	/**
	 * Answers whether candidateKey, under the given filters, is a key of this join's output. The
	 * CandidateKey caches the answer: 1 means true, 0 means false, and anything else means the
	 * answer is still to be computed. Every exit below records its answer there.
	 */
	public boolean hasKey(List candidateKey, List filters) throws LeSelectException {

		CandidateKey possibleCandidateKey = getPossibleKey(candidateKey, filters);
    	int hasKey = possibleCandidateKey.hasKey();
    	if (hasKey == 1) {
    		return true;
    	}
    	else if (hasKey == 0) {
    		return false;
    	}

		// A full outer join never reports a key.
		if(outerJoinType==CommonOJoinNode.FULL)
		{
			possibleCandidateKey.setHasKey(0);
			return false;
		}

		// The conjunction's disjunctions are appended to the caller's filters list itself before
		// distribution, so the caller sees them afterwards.
		for(int i=0;i<conjunction.countDisjunctions();i++)
			filters.add(conjunction.getDisjunction(i));
		List joinKeyLeft = new ArrayList();
		List joinKeyRight = new ArrayList();
		List filtersLeft = new ArrayList();
		List filtersRight = new ArrayList();
		distributeDisjunctions(filters, joinKeyLeft, joinKeyRight, filtersLeft, filtersRight);

		// Without an equi-join key on both sides, no key is reported.
		if( joinKeyLeft.size() == 0 || joinKeyRight.size() == 0) {
			possibleCandidateKey.setHasKey(0);
	    	return false;
		}

		boolean areJoinKeyRight = false;

		// For LEFT, the right join keys must be a key of the right subnode. Each left row then
		// matches at most one right row, so the left side's key still identifies rows.
		if(outerJoinType==CommonOJoinNode.LEFT) {
			areJoinKeyRight = getRightSubnode().hasKey(joinKeyRight, filtersRight);
			if(!areJoinKeyRight) {
				possibleCandidateKey.setHasKey(0);
				return false;
			}
		}

		boolean areJoinKeyLeft = false;
		// For RIGHT, the left join keys must be a key of the left subnode.
		if(outerJoinType==CommonOJoinNode.RIGHT) {
			areJoinKeyLeft = getLeftSubnode().hasKey(joinKeyLeft,filtersLeft);
			if(!areJoinKeyLeft) {
				possibleCandidateKey.setHasKey(0);
				return false;
			}
		}

		List varsR = new ArrayList();
		List varsL = new ArrayList();
		// Splits the candidate key's variables into those of the left subnode and those of the
		// right.
		extractSideVars(candidateKey, varsL, varsR);

		// For LEFT, some candidate variables must come from the left, and they must form a key of
		// the left subnode. For RIGHT, the right-side variables must form a key of the right
		// subnode.
		if(outerJoinType==CommonOJoinNode.LEFT){
			if(varsL.size() == 0) {
				possibleCandidateKey.setHasKey(0);
				return false;
			}
			boolean keyOnLeft = getLeftSubnode().hasKey(varsL,filtersLeft);
			if(!keyOnLeft) {
				possibleCandidateKey.setHasKey(0);
				return false;
			}
		}

		else if(outerJoinType==CommonOJoinNode.RIGHT) {
			boolean keyOnRight = getRightSubnode().hasKey(varsR,filtersRight);
			if(!keyOnRight) {
				possibleCandidateKey.setHasKey(0);
				return false;
			}
		}

    	possibleCandidateKey.setHasKey(1);
		return true;
	}

	/**
	 * A bind join is offered only when the null-producing side is a ScanAccessNode. That is the
	 * left scan for RIGHT and the right scan for LEFT. FULL, or a scan on the preserved side,
	 * returns null. leftNode names the preserved side whichever position it holds.
	 */
	public BindJoinTerm[] extractBindJoinKeys() throws LeSelectException {

		ScanAccessNode bindNode = null;
		PlanNode       leftNode = null;

		// bind join is possible on either side, the scan being on the null-producing side
		if ((outerJoinType == CommonOJoinNode.RIGHT) && (getLeftSubnode() instanceof ScanAccessNode)) {
			bindNode = (ScanAccessNode) getLeftSubnode();
			leftNode = getRightSubnode();
		}
		else if ((outerJoinType == CommonOJoinNode.LEFT) && (getRightSubnode() instanceof ScanAccessNode)) {
			bindNode = (ScanAccessNode) getRightSubnode();
			leftNode = getLeftSubnode();
		}

		if (leftNode != null)
			return computeBindJoinKeys(leftNode, bindNode.getOutputVariables());
		return null;
	}

	/**
	 * Builds bind-join terms from binding-relation disjunctions using each disjunction's first
	 * term. Each bound scan variable is used once: HashMap.put returns null only the first time,
	 * so for a.x = s.k and a.y = s.k only the first term is kept. A term is kept only when every
	 * variable of its left expression is output by the preserved side.
	 */
	private BindJoinTerm[] computeBindJoinKeys(PlanNode leftNode, List planTableVariables) throws
		LeSelectException {

		List                result = new ArrayList();
		List                outputLeftVars = leftNode.getOutputVariables();
		HashMap <PlanVariable,PlanVariable> usedVariables = new HashMap<PlanVariable, PlanVariable>();

		for (int i = 0; i < conjunction.countDisjunctions(); i++) {
			Disjunction disj = conjunction.getDisjunction(i);
			if (disj.isBindingRelation()) {
				Term term = disj.getTerm(0);
				BindJoinTerm bjTerm = term.extractBindJoinTerm(planTableVariables);
				if (bjTerm != null) {
					PlanVariable rvar = bjTerm.getBindRightVariable();
					Object    res = usedVariables.put(rvar,rvar);
					if (res == null) {
						List usedLeftVars = bjTerm.getBindLeftExpression().getVariables();
						if (outputLeftVars.containsAll(usedLeftVars))
							result.add(bjTerm);
					}
				}
			}
		}

		return (BindJoinTerm[]) result.toArray(new BindJoinTerm[0]);
	}

	/**
	 * An outer join is empty exactly when its preserved side is empty. For FULL, both sides must
	 * be empty; a null subnode never counts as empty.
	 */
	public boolean returnsEmptyResult() throws LeSelectException {

		if(outerJoinType == CommonOJoinNode.LEFT && getLeftSubnode()!=null && getLeftSubnode().returnsEmptyResult())
			return true;
		if(outerJoinType == CommonOJoinNode.RIGHT && getRightSubnode()!=null && getRightSubnode().returnsEmptyResult())
			return true;
		if(outerJoinType == CommonOJoinNode.FULL && getLeftSubnode()!=null && getLeftSubnode().returnsEmptyResult() &&
			getRightSubnode()!=null && getRightSubnode().returnsEmptyResult())
			return true;
		return false;
	}

	public void getUnderlyingConstraints(PlanVariable var, List result) throws LeSelectException {

		List rightOutput = null;
		List cpOutput    = null;
		PlanVariable rightVar = null;
		PlanVariable cpVar    = null;

		// For LEFT, constraints are collected from the left subnode when var has an equal variable
		// there, and then from the right. If the left has no equal variable, nothing is collected
		// at all. For RIGHT only the right subnode is searched. For FULL and unknown types nothing
		// is added.
		switch (outerJoinType) {
  		case CommonOJoinNode.LEFT:
  			cpOutput = getLeftSubnode().getOutputVariables();
  			cpVar = var.searchEqualVariable(cpOutput);
  			if (cpVar == null) return;
  			getLeftSubnode().getUnderlyingConstraints(cpVar, result);
  			break;
  		case CommonOJoinNode.RIGHT:
  			break;
  		case CommonOJoinNode.FULL:
  			return;
  		default:
  			return;
  		}

		rightOutput = getRightSubnode().getOutputVariables();
    rightVar = var.searchEqualVariable(rightOutput);
    if (rightVar == null) return;
    getRightSubnode().getUnderlyingConstraints(rightVar, result);
	}

	/**
	 * FULL is the only type reported as not a PSJ node.
	 */
	public boolean isPSJNode() {
		return (outerJoinType != CommonOJoinNode.FULL);
	}
	/**
	 * Selections may be pushed below every type except FULL.
	 */
	public boolean canPushSelectionUnder() {
		return (outerJoinType != CommonOJoinNode.FULL);
	}

	/**
	 * Receives variables that an enclosing predicate rejects when null, and may narrow the join
	 * type from them. It also appends the variables pushed to each side that is no longer
	 * null-producing to the caller's nullRejectedVars list.
	 */
	public PlanNode pushNullRejectedVars(List nullRejectedVars) throws LeSelectException{

		// Slot 0 holds the left subnode when it is null-producing (FULL, RIGHT) and slot 1 holds
		// the right one (FULL, LEFT). A slot is cleared once its side produces a null-rejected
		// variable, because its padded rows would be filtered anyway.
		PlanNode []outerRelations=new PlanNode[2];
		if( outerJoinType==CommonOJoinNode.FULL || outerJoinType==CommonOJoinNode.RIGHT)
			outerRelations[0] =getLeftSubnode();
		if( outerJoinType==CommonOJoinNode.FULL || outerJoinType==CommonOJoinNode.LEFT)
			outerRelations[1] =getRightSubnode();

		for(int i=0;i<outerRelations.length;i++){
			if(outerRelations[i]!=null&&outerRelations[i].produceSomeVariablesIn(nullRejectedVars))
				outerRelations[i]=null;
		}

		boolean apply =true;
		if(outerJoinType!=CommonOJoinNode.FULL) {
			PlanNode bindSubtree = ((outerJoinType == CommonOJoinNode.LEFT)? getRightSubnode(): getLeftSubnode());
		}


		// The type is rebuilt from the slots still set. Both set gives FULL, only left gives
		// RIGHT, only right gives LEFT, and none gives OUTER_NONE. For example, a LEFT join whose
		// right side produces a rejected variable becomes OUTER_NONE.
		if (apply) {
			if (outerRelations[0] != null && outerRelations[1] != null)
				outerJoinType = CommonOJoinNode.FULL;
			else if (outerRelations[0] != null && outerRelations[1] == null)
				outerJoinType = CommonOJoinNode.RIGHT;
			else if (outerRelations[0] == null && outerRelations[1] != null)
				outerJoinType = CommonOJoinNode.LEFT;
			else
				outerJoinType = HashJoinNode.OUTER_NONE;
		}
		List nullRejectedConjunctionVars=new ArrayList();
		if(conjunction!=null)
			nullRejectedConjunctionVars.addAll(conjunction.getNullRejectedVariables());
		// With no outer side left, the join's own predicates filter like an inner join, so their
		// null-rejected variables join the caller's list.
		if(outerJoinType==HashJoinNode.OUTER_NONE&&conjunction!=null)
			nullRejectedVars.addAll(nullRejectedConjunctionVars);

		List leftNullrejected=new ArrayList();
		List rightNullrejected=new ArrayList();
		// A preserved side, or one no longer null-producing, receives the caller's null-rejected
		// variables that it produces. A side that stays null-producing in a LEFT or RIGHT join
		// receives only those its own conjunction rejects. Under FULL it receives none.
		if(outerRelations[0]==null)
			leftNullrejected=getLeftSubnode().getProducedVariablesIn(nullRejectedVars);
		else
			if(outerJoinType!=CommonOJoinNode.FULL)
				leftNullrejected=getLeftSubnode().getProducedVariablesIn(nullRejectedConjunctionVars);

		if(outerRelations[1]==null)
			rightNullrejected=getRightSubnode().getProducedVariablesIn(nullRejectedVars);
		else if(outerJoinType!=CommonOJoinNode.FULL)
			rightNullrejected=getRightSubnode().getProducedVariablesIn(nullRejectedConjunctionVars);

		// Both subnodes are rewritten before the IS NULL check, and the results replace the
		// current children.
		PlanNode newLeftSubnode=getLeftSubnode().pushNullRejectedVars(leftNullrejected);
		PlanNode newRightSubnode=getRightSubnode().pushNullRejectedVars(rightNullrejected);

		setLeftSubnode(newLeftSubnode);
		setRightSubnode(newRightSubnode);

		if(outerRelations[0]==null)
			for(int i=0;i<leftNullrejected.size();i++) {
				if(!nullRejectedVars.contains(leftNullrejected.get(i)))
					nullRejectedVars.add(leftNullrejected.get(i));
			}

		if(outerRelations[1]==null)
			for(int i=0;i<rightNullrejected.size();i++) {
				if(!nullRejectedVars.contains(rightNullrejected.get(i)))
					nullRejectedVars.add(rightNullrejected.get(i));
			}

		List checkCondition=new ArrayList();
		checkCondition.addAll(leftNullrejected);
		checkCondition.addAll(rightNullrejected);

		// When eliminateIsNullPredicates returns true, an EmptyNode is placed. It goes over this
		// whole node for OUTER_NONE, over the right subnode for LEFT, and over the left subnode
		// for RIGHT. FULL keeps the node unchanged.
		if (conjunction.eliminateIsNullPredicates(checkCondition)) {
			if (outerJoinType == HashJoinNode.OUTER_NONE) {
				return addEmptyNodeOn(this);
			}
			else if (outerJoinType == CommonOJoinNode.LEFT) {
				EmptyNode emptyNode = addEmptyNodeOn(getRightSubnode());
				setRightSubnode(emptyNode);
				return this;
			}
			else if (outerJoinType == CommonOJoinNode.RIGHT) {
				EmptyNode emptyNode = addEmptyNodeOn(getLeftSubnode());
				setLeftSubnode(emptyNode);
				return this;
			}
			return this;
		}

		PlanNode result = this;
		// When no outer side remains, the node is replaced by an inner form if the location allows
		// it.
		if (outerJoinType == HashJoinNode.OUTER_NONE) {
			// Create a NLJoinNode with conjunction
			PlanTree planTree = getPlanTree();
			// This first NLJoinNode carries the disjunctions only so the capability check can
			// inspect them; it is not placed in the plan.
			NLJoinNode joinNode = planTree.createNLJoinNode();
			int nbDisj = conjunction.countDisjunctions();
			for (int i = 0; i < nbDisj; i++) {
				joinNode.addDisjunction(conjunction.getDisjunction(i));
			}
			boolean canDo = false;
			// Local execution always qualifies. Otherwise the wrapper's capabilities and the plan
			// tree's comparison collation decide.
			if ( localization.isLocal() ) {
				canDo = true;
			}
			else {
				CapabilitiesChecker cap = new CapabilitiesChecker(localization.getWrapperCapabilities(),
						getPlanTree().getCompCollation(),getPlanTree().getCompCollation());
				canDo = cap.canDoJoin(joinNode);
			}
			if(canDo) {
				// The replacement is a fresh NLJoinNode over the rewritten subnodes, with a
				// FilterNode applying the conjunction above it. If the check fails, this node is
				// returned with type OUTER_NONE.
				joinNode = planTree.createNLJoinNode();
				joinNode.setLocalization(localization);
				joinNode.setLeftSubnode(newLeftSubnode);
				joinNode.setRightSubnode(newRightSubnode);
				FilterNode filterNode = planTree.createFilterNode(conjunction);
				filterNode.setLocalization(localization);
				filterNode.setSubnodes(new PlanNode[] {joinNode});
				result = filterNode;
			}
		}
		return result;
	}



	/**
	 * Places a disjunction that does not bind a constant. The arrays are indexed by side. If all
	 * its inputs are preserved-side join keys, it goes to the preserved side, and a duplicate over
	 * the null-producing join keys is added only when pushOnNullProducingSide is set. If its
	 * inputs are only preserved variables, it goes to the preserved side alone. Anything else
	 * stays at this node.
	 */
	private void handleNoneConstantBindingDisj(List disjunctionstoKeep, DisjunctionEvalGroupInfo disjunctionInfo, List disjunctionsToPush[], List joinKeys[], int preservedSide, int nullProducingSide, boolean pushOnNullProducingSide, List preservedVars, OneDisjunctionPushInfo disjI) throws LeSelectException
	{
		boolean isPushed = false;
		List inputVariables = disjI.getInputVariables();
		disjI.getConstantEvalVariables();

		//if all the variables are join keys of the preserved side, push to each side the disjunction
		if(joinKeys[preservedSide].containsAll(inputVariables)) {
			if(pushOnNullProducingSide) {
				// the disjunction has to be duplicated with the join keys of the null producing side
				OneDisjunctionPushInfo npDisj= disjI.duplicateWithNewVariables(false, joinKeys[preservedSide],joinKeys[nullProducingSide]);
				disjunctionsToPush[nullProducingSide].add(npDisj);
			}
			disjunctionsToPush[preservedSide].add(disjI);
			isPushed= true;
		}
		else if(preservedVars.containsAll(inputVariables)) {
			//if all the variables are preserved variables push only to the preserved side without any modification
			disjunctionsToPush[preservedSide].add(disjI);
			isPushed= true;
		}

		if( !isPushed)
			disjunctionstoKeep.add(disjI);
	}

	/**
	 * Places a disjunction that binds a constant, keyed on its first input variable. The variable
	 * and each equivalent from quotientSet is pushed once to the side that outputs it; the
	 * null-producing side is allowed only when pushOnNullProducingSide is set. The original disjI
	 * is used only for the first preserved push, and later preserved pushes get duplicates.
	 */
	private void handleConstantBindingDisj(List disjunctionstoKeep, DisjunctionEvalGroupInfo disjunctionInfo, List disjunctionsToPush[], int preservedSide, int nullProducingSide, boolean pushOnNullProducingSide, List preservedVars, List nullProducingVars, OneDisjunctionPushInfo disjI, List inputVariables, VariableQuotientSet quotientSet) throws LeSelectException {
		PlanVariable var = (PlanVariable)inputVariables.get(0);
		disjI.getConstantEvalVariables();

		//get the equivalent variables
		Set dependents=quotientSet.get(var);
		List replaceV=new ArrayList(1);
		boolean isPushedOnOneSide = false;
		List pushedVars = new ArrayList();

		replaceV.add(var);
		if (preservedVars.contains(var)) {
			disjunctionsToPush[preservedSide].add(disjI);
			isPushedOnOneSide = true;
			pushedVars.add(var);
		}
		else if(pushOnNullProducingSide&&nullProducingVars.contains(var)) {

			OneDisjunctionPushInfo toPushDisj= disjI.duplicateWithNewVariables(false, inputVariables,replaceV);
			disjunctionsToPush[nullProducingSide].add(toPushDisj);

			isPushedOnOneSide = true;
			pushedVars.add(var);
		}
		// For example, if preserved p.a equals null-producing n.b and the null-producing push is
		// allowed, disjI goes to the preserved side and a copy over n.b goes to the other side.
		if (dependents != null) {
				//push all possible dependents

			for (Iterator it = dependents.iterator(); it.hasNext(); ) {
				PlanVariable equiVar=(PlanVariable)it.next();
				replaceV.clear();
				replaceV.add(equiVar);

				if (pushedVars.contains(equiVar))
					continue;

				if (preservedVars.contains(equiVar)) {
					OneDisjunctionPushInfo toPushDisj= disjI;
					if(isPushedOnOneSide) {
						//one variable has been already pushed, so duplicate the disjunction by replacing it
						toPushDisj=disjI.duplicateWithNewVariables(true,inputVariables, replaceV);
					}
					disjunctionsToPush[preservedSide].add(toPushDisj);
					isPushedOnOneSide = true;
					pushedVars.add(equiVar);
				}
				else if(pushOnNullProducingSide&&nullProducingVars.contains(equiVar)) {
					OneDisjunctionPushInfo toPushDisj= disjI.duplicateWithNewVariables(false, inputVariables,replaceV);
					disjunctionsToPush[nullProducingSide].add(toPushDisj);
					isPushedOnOneSide = true;
					pushedVars.add(equiVar);
				}
			}
		}
		//not pushable disjunction
		if( !isPushedOnOneSide)
			disjunctionstoKeep.add(disjI);
	}
	/**
	 * A null conjunction adds nothing. Results are appended to the given lists, which are not
	 * cleared first.
	 */
	protected void distributeVars(Conjunction conjunction, List joinKeyLeft, List joinKeyRight)
		throws LeSelectException {

		if (conjunction == null)
			return;
		PlanNode subnodes[] = getSubnodes();
		Vector leftSubPlanVars = subnodes[0].getOutputVariables();
		Vector rightSubPlanVars = subnodes[1].getOutputVariables();

		for (int i = 0; i < conjunction.countDisjunctions(); i++) {
			Disjunction theDisjunction = conjunction.getDisjunction(i);
			List leftVars = new ArrayList();
			List rightVars = new ArrayList();
			// Only simple variable equalities between the two sides qualify, and only when
			// computeSide returns 2 are their variables appended as join keys.
			if (theDisjunction.isEquiJoin(leftSubPlanVars, rightSubPlanVars) &&
				theDisjunction.isSimpleVariableEquality()) {
				int side = theDisjunction.computeSide(leftSubPlanVars, rightSubPlanVars, leftVars, rightVars);
				if (side == 2) {
					joinKeyLeft.addAll(leftVars);
					joinKeyRight.addAll(rightVars);
				}
			}
		}
	}

	/**
	 * Adds this node's predicate equivalences and then each subnode's into the shared set.
	 */
	public void enrichEquiSet(VariableQuotientSet equiSet) {

		if (conjunction != null) {
			conjunction.enrichEquiSet(equiSet);
		}
		PlanNode subnodes[] = getSubnodes();
		for (int i = 0; i < subnodes.length; i++) {
			subnodes[i].enrichEquiSet(equiSet);
		}
	}


	/**
	 * This node's predicate variables are added before the parent's computation; duplicates
	 * already in the list are not filtered.
	 */
	public void computeUsefulVariables(List inputVariables) {
		inputVariables.addAll(conjunction.getVariables());
		super.computeUsefulVariables(inputVariables);
	}

	/**
	 * Leaves out this node's own predicates and calls each subnode's enrichEquiSet.
	 */
	public void enrichEquiSetWithoutOJ(VariableQuotientSet equiSet) {
		PlanNode[] subnodes = getSubnodes();
		for (int i = 0; i < subnodes.length; i++) {
			subnodes[i].enrichEquiSet(equiSet);
		}
	}

	public void attachStatistics() throws LeSelectException {
		// Let's build a list containing all the disjuncts of the conjunction
		List disjs = new ArrayList();
		for(int i = 0; i < countDisjunctions(); i++)
			disjs.add(getDisjunction(i));

		List joinKeyLeft = new ArrayList();
		List joinKeyRight = new ArrayList();
		List filtersLeft = new ArrayList();
		List filtersRight = new ArrayList();
		distributeDisjunctions(disjs,
			joinKeyLeft, joinKeyRight, filtersLeft, filtersRight);

		// With at least one equi-join key, a hash-join annotation records the key lists and join
		// type. Otherwise a nested-loop annotation records all disjunctions. Either one replaces
		// any earlier annotation of that kind.
		if (joinKeyLeft.size() > 0) {
			addOrReplaceAnnotation(new HashJoinStatisticsAnnotation(this,
					joinKeyLeft, joinKeyRight, new ArrayList(),
					outerJoinType));
		}
		else
			addOrReplaceAnnotation(new NLStatisticsAnnotation(this, disjs));
	}

	public String toAnnotationString() {
		String type = "";
		// OUTER_NONE and unknown types leave the label empty, so only a trailing space is
		// appended.
		switch (outerJoinType) {
		case CommonOJoinNode.LEFT:
			type ="LEFT";
			break;
		case CommonOJoinNode.RIGHT:
			type ="RIGHT";
			break;
		case CommonOJoinNode.FULL:
			type = "FULL";
			break;
		default:
			break;
		}
		return super.toAnnotationString() + " " + type;
	}
}
