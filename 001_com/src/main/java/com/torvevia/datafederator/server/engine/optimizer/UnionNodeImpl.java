/*
 * Plans a union all of several subnodes, whose output set variables each hold one variable per
 * subnode, in subnode order. That index alignment is what every method relies on to map a
 * union-level key, variable or constraint down to one branch. Costs, cardinalities and column
 * statistics are summed over the branches. Key, order, null-rejection and constraint questions are
 * asked of each branch and the answers combined. Pushing an order returns an ordered union over
 * reordered branches in place of this node. Conversion builds either a local executable union with
 * reconciled column types or a submittable set operator.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.SetOperationNode;
import com.torvevia.datafederator.server.engine.common.Intervals;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.engine.semantic.TypeCheck;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * PlanSetNode de type UNION (a ne pas confondre avec UnionDistinctNode)
 * 
 */
class UnionNodeImpl extends SetNodeImpl implements UnionNode {

	public NodeType getNodeType() {
		return NodeType.UNION;
	}

	/**
	 * Unlike the distinct subclass, a plain union reports no memory use.
	 */
	public boolean consumeMemory() {
		return false;
	}

	/**
	 * Cout d'une Union
	 * 
	 * @return CostInfo
	 * @throws LeSelectException
	 */
	public CostInfo computeCost() throws LeSelectException {

		PlanNodeImpl[] theSubnodes = doGetSubnodes();
		
		double totalCost = 0;
		long totalCardinality = 0;
		CostInfo theSubnodeCI = null;
		// Costs and cardinalities simply add, with no duplicate removal, e.g. branches of 100 and
		// 50 rows give 150.
		for(int indexSubnodes = theSubnodes.length - 1; indexSubnodes>= 0; indexSubnodes--) {
			theSubnodeCI = theSubnodes[indexSubnodes].computeCost();
			totalCost += theSubnodeCI.getCost();
			totalCardinality += theSubnodeCI.getCardinality();
		}
		return new CostInfo(totalCost, totalCardinality, computeTupleSize());

	}

	/**
	 * ColumnInfo du resultat d'une UnionNode
	 * 
	 * @param avar
	 * @return ColumnInfo
	 * @throws LeSelectException
	 */
	public ColumnInfo getColumnInfo(PlanVariable avar) throws LeSelectException {
		List outputVars = getOutputVariables();
		// on retrouve la PlanSetVariable parmi les sorties
		PlanSetVariable setVar = (PlanSetVariable) avar
				.searchEqualVariable(outputVars);
		// Member i of the set variable belongs to subnode i; the column infos are folded into the
		// first subnode's with sumUp.
		PlanVariable subVars[] = setVar.getVariables();
		ColumnInfo res = null;
		for (int i = 0; i < subVars.length; i++) {
			ColumnInfo ci = getSubnodes()[i].getColumnInfo(subVars[i]);
			if (res == null) {
				res = ci;
			} else {
				res.sumUp(ci);
			}
		}
		return res;
	}

	/**
	 * le candidate key est une clé si on a une clé dans toutes les branches de
	 * l'Union
	 */
	public boolean hasKey(List candidateKey, List filters)
			throws LeSelectException {

		// The possible-key object holds a three-state verdict; once the branches are checked
		// below, the verdict is stored on it through setHasKey.
		CandidateKey possibleCandidateKey = getPossibleKey(candidateKey, filters);
		int hasKey = possibleCandidateKey.hasKey();
		// 1 : clé, 0 : pas une clé, autre : inconnu
		if (hasKey == 1) {
			return true;
		} else if(hasKey == 0) {
			return false;
		} else {
			// Each candidate variable is replaced by the union's set variable equal to it, so its
			// per-branch members can be reached by index.
			List unionVars = getProducedVariables(); //on a des setVariable provenant de l'Union
			List unionCandidateKeys = new ArrayList();
			//on cree les candidates keys constituees de planSetVariables (et non pas de planVariables, setSubnodes)
			for (int i = 0; i < candidateKey.size(); i++) {
				PlanVariable key = (PlanVariable) candidateKey.get(i);
				PlanVariable setVarKey = key.searchEqualVariable(unionVars);
				unionCandidateKeys.add(setVarKey);
			}
			//tous les fils de l'Union doivent etre disjoints (que ce soit une Union ou une UnionAll)
			// pour avoir la cle, car il faut que leur ensemble reuni ait la cle
			if (hasDisjointSubnodesOn(unionCandidateKeys)) {
				boolean key = true;
				// For branch iN the key is rebuilt from member iN of each set variable and checked
				// with no filters; the union has the key only if every branch has it.
				for (int iN = 0; iN < getSubnodes().length; iN++) {
					PlanNode subnode = getSubnodes()[iN];
					List subCandidateKeys = new ArrayList();
					for (int j = 0; j < unionCandidateKeys.size(); j++) {
						PlanSetVariable setVar = (PlanSetVariable) unionCandidateKeys
								.get(j);
						subCandidateKeys.add(setVar.getVariables()[iN]);
					}
                    // The non-short-circuit &= still queries every branch after a false answer.
                    key &= subnode.hasKey(subCandidateKeys, new ArrayList());
				}
				possibleCandidateKey.setHasKey(key ? 1 : 0);
				return key;
			} else {
				possibleCandidateKey.setHasKey(0);
				return false;
			}
		}
	}

	protected QueryPlan toQueryPlan(QueryPlanFactory theQPFactory, boolean stillLocal) throws LeSelectException {

		PlanNodeImpl[] theSubnodes = doGetSubnodes();
		int nbSubnodes = theSubnodes.length;
		QueryPlan[] subQPs = new QueryPlan[nbSubnodes];
		
		// Branch plans are built in subnode order, keeping them aligned with the set variables.
		for ( int indexSubnodes=0; indexSubnodes < nbSubnodes; indexSubnodes++)
            subQPs[indexSubnodes] = subToQueryPlan(theQPFactory, stillLocal, theSubnodes[indexSubnodes]);

		int[] resultTypes = computeResultTypes(theSubnodes);
		// make QueryPlanSet
		if (stillLocal) {
			// The reconciled result types are passed only to the local union; the submitted
			// operator gets the set operation type instead.
			return theQPFactory.genExecutableUnion(subQPs, this.isParallel,
					resultTypes, computeColumnsToRetain());
		} else {
			return theQPFactory.genSubmitableSetOperator(subQPs,
					this.setNodeType, this.isParallel, computeColumnsToRetain());
		}
	}

	protected int[] computeResultTypes(PlanNodeImpl[] theSubnodes)
			throws LeSelectException {

		if (TraceLog.S.wouldTrace())
			TraceLog.S("Computing result types");
		int nbSubnodes = theSubnodes.length;
		int[] resultTypes;
		// The first subnode fixes the column count, so at least one subnode is required, and the
		// other subnodes are read at the same column positions.
		int inputColumnsCount = theSubnodes[0].getOutputVariables().size();

		resultTypes = new int[inputColumnsCount];
		for (int i = 0; i < inputColumnsCount; i++) {
			PlanVariable pv = (PlanVariable) theSubnodes[0].getOutputVariables()
					.get(i);
			int t = pv.getType();
			for (int k = 1; k < nbSubnodes; k++) {
				PlanVariable pvn = (PlanVariable) theSubnodes[k]
						.getOutputVariables().get(i);
				int tn = pvn.getType();
				// Folds types left to right over the branches, e.g. column i is merged with branch
				// 1's type, then that result with branch 2's type.
				t = TypeCheck.setOperationTypeConversion(t, tn);
				// -1 : types incompatibles
				if (t == -1) {
					TraceLog.M("[OPT]  msg:Datatype mismatch in UNION subvars" + "; ON" + this);
					throw NewOptimizerExceptionHelper.internalError("Datatype mismatch in UNION subvars");
				}
			}
			resultTypes[i] = t;
			if (TraceLog.S.wouldTrace())
				TraceLog.S(
						"result type for column " + (i + 1) + " is "
								+ WrapperTypes.typeName(t));
		}
		return resultTypes;
	}
	/**
	 * Prints the header and localization, each subnode four spaces deeper, the union set variables
	 * separated by commas, then the retained variables.
	 */
	protected String toIndentedString(String indent) {
        StringBuffer sb = new StringBuffer();
        sb.append(indent + "(Union on ");
        sb.append(getLocalization());
        
        PlanNodeImpl[] theSubnodes = doGetSubnodes();
                
        for(int indexSubnodes = 0; indexSubnodes < theSubnodes.length; indexSubnodes++) {
            sb.append("\n");
            PlanNodeImpl theSubnode = theSubnodes[indexSubnodes];
            if(theSubnode == null) {
                sb.append(indent + "    " + "null");
            } else {
                sb.append(theSubnode.toIndentedString(indent + "    "));
            }
        }
        
        sb.append("\n");
        Vector res = new Vector();
        try {
            res = doGetOutputVariables();
        }
        catch (LeSelectException e)
        {
            sb.append(" LeSelectException");
        }
        sb.append("[UNION VARS: ");
        for (int i = 0; i < res.size(); i++) {
            PlanSetVariable unionVar = (PlanSetVariable) res.get(i);
            sb.append(unionVar);
            if (i < (res.size() - 1)) {
                sb.append(",");
            }
        }

        sb.append("\n]\n");
        sb.append(indent + "    " + getVariablesToRetain());
        sb.append("\n");    
        sb.append(indent + ")");
        return sb.toString();
    }

	// IonConstructors
	// setNodeType 1 : union
	UnionNodeImpl(PlanNodeImpl aParent) throws LeSelectException {
		super(aParent);
		// The distinct subclass overwrites this value after calling these constructors.
		setNodeType = SetOperationNode.UNION_ALL;
	}

	UnionNodeImpl(PlanNodeImpl aParent, PlanTreeImpl aPlanTree)
			throws LeSelectException {
		super(aParent, aPlanTree);
		setNodeType = SetOperationNode.UNION_ALL;
	}

	UnionNodeImpl(PlanTreeImpl aPlanTree) throws LeSelectException {
		// Delegates with a null parent, so the node is created without a parent.
		this(null, aPlanTree);
		setNodeType = SetOperationNode.UNION_ALL;
	}

	protected int[] doCanProduceOrder(PlanVariable[] keys, int[] orders)
			throws LeSelectException {
		
		// Per-key codes are merged across branches: an accumulated 0 takes the branch's code,
		// while a branch -1 or a differing non-zero code gives -1. For example, codes 1 and 0 give
		// 1, and codes 1 and 2 give -1. With no subnodes the result is null.
		int[] result = null;
		PlanNode subnodes[] = getSubnodes();
		for (int sni = 0; sni < subnodes.length; sni++) {
			PlanVariable subKeys[] = new PlanVariable[keys.length];
			for (int i = 0; i < keys.length; i++) {
				PlanSetVariable keyS = getEqualVariable(keys[i]);
				if (keyS == null) {
					TraceLog.M("[OPT]  msg:equal Plan Set Variable not found int Union" + "; ON" + this);
					throw NewOptimizerExceptionHelper.internalError("equal Plan Set Variable not found int Union");
				}
				subKeys[i] = keyS.getVariables()[sni];
			}
			int[] subresult = subnodes[sni].canProduceOrder(subKeys, orders);
			if (result == null) {
				// The first branch's array becomes the accumulator and is then changed in place.
				result = subresult;
			} else {
				// 0 : pas d'ordre, -1 : ordre impossible
				for (int i = 0; i < keys.length; i++) {
					if (result[i] == 0)
						result[i] = subresult[i];
					else if ((subresult[i] == -1) || 
						    ((subresult[i] != 0) && (result[i] != subresult[i])))
						result[i] = -1;
				}
			}
		}
		return result;
	}

	protected PlanNode doPushOrder(PlanVariable[] keys, int[] orders)
			throws LeSelectException {
		
		PlanNode subnodes[] = getSubnodes();
		PlanNode newSubnodes[] = new PlanNode[subnodes.length];
		for (int sni = 0; sni < subnodes.length; sni++) {
			PlanVariable subKeys[] = new PlanVariable[keys.length];
			for (int i = 0; i < keys.length; i++) {
				PlanSetVariable keyS = getEqualVariable(keys[i]);
				if (keyS == null) {
					TraceLog.M("[OPT]  msg:equal Plan Set Variable not found int Union" + "; ON" + this);
					throw NewOptimizerExceptionHelper.internalError("equal Plan Set Variable not found int Union");
				}
				subKeys[i] = keyS.getVariables()[sni];
			}
			// Each branch is detached before its order is pushed, so the rewritten branch can be
			// attached under the new ordered union.
			subnodes[sni].makeOrphan();
			newSubnodes[sni] = subnodes[sni].pushOrder(subKeys, orders);
		}
		// The ordered union uses the plan tree's comparison collation, and it replaces this node;
		// the caller must put the returned node in its place.
		OrderedUnionNode newordernode = getPlanTree()
				.createOrderedUnionNode(
						getPlanTree()
								.getCompCollation());
		newordernode.setSubnodes(newSubnodes);
		PlanSetVariable[] newKeys = new PlanSetVariable[keys.length];
		// The new keys are the union-level set variables, not one branch's members.
		for (int i = 0; i < keys.length; i++) {
			newKeys[i] = getEqualVariable(keys[i]);
			if (newKeys[i] == null) {
				TraceLog.M("[OPT]  msg:equal Plan Set Variable not found int Union" + "; ON" + this);
				throw NewOptimizerExceptionHelper.internalError("equal Plan Set Variable not found int Union");
			}
		}
		newordernode.setKeys(newKeys);
		newordernode.setKeysOrder(orders);
		return newordernode;
	}

	public boolean returnsEmptyResult() throws LeSelectException {
		// Empty only if every branch is empty; with no subnodes this returns true.
		PlanNodeImpl[] subnodes = doGetSubnodes();
		for (int i = 0; i < subnodes.length; i++) {
			if (!subnodes[i].returnsEmptyResult()) {
				return false;
			}
		}
		return true;
	}

	public void getUnderlyingConstraints(PlanVariable var, List result)
			throws LeSelectException {
		PlanSetVariable setVar = null;
		// A variable that is not one of this node's set variables adds nothing to the result.
		for (int iVar = 0; iVar < variables.length; iVar++) {
			if (variables[iVar].equals(var)) {
				setVar = variables[iVar];
				break;
			}
		}
		if (setVar == null)
			return;
		List res = new ArrayList(); // Une union -> res = un ou des disjunction &&,
									// de taille 1.
		for (int i = 0; i < getSubnodes().length; i++) {
			List resI = new ArrayList();
			PlanVariable varI = setVar.getVariables()[i];
			getSubnodes()[i].getUnderlyingConstraints(varI, resI);
			// If any branch puts no constraint on its column, the union puts no constraint on it,
			// so the result is emptied and the loop stops.
			if (resI.size() == 0) {
				res = resI;
				break;
			}
			// Each branch's disjunctions are crossed with the ones gathered so far; the first
			// branch's list is taken as it is.
			res = distribute(res, resI);
		}
		result.addAll(res);
	}

	public boolean hasDisjointSubnodesOn(List variables)
			throws LeSelectException {
		// One separating variable is enough, so this returns at the first success.
		Iterator it = variables.iterator();
		while (it.hasNext()) {
			PlanVariable var = (PlanVariable) it.next();
			// une condition suffisante (vérifiée) ...
			if (hasDisjointSubnodesOn(var))
				return true;
		}
		return false;
	}

	/**
	 * Vrai si les contraintes des fils sur la variable sont deux a deux
	 * contradictoires.
	 */
	private boolean hasDisjointSubnodesOn(PlanVariable var)
			throws LeSelectException {
		// Disjoint means every pair of branches has contradictory constraints on its member
		// variable. An unknown variable gives false, and a single branch, having no pairs, gives
		// true.
		PlanSetVariable setVar = null;
		for (int iVar = 0; iVar < variables.length; iVar++) {
			if (variables[iVar].equals(var)) {
				setVar = variables[iVar];
				break;
			}
		}
		if (setVar == null)
			return false;
		List[] constraints = new List[getSubnodes().length];
		for (int i = 0; i < getSubnodes().length; i++) {
			constraints[i] = new ArrayList();
			PlanVariable varI = setVar.getVariables()[i];
			getSubnodes()[i].getUnderlyingConstraints(varI, constraints[i]);
		}
		for (int i = 0; i < constraints.length - 1; i++) {
			for (int j = i + 1; j < constraints.length; j++) {

				// One pair of overlapping branches is enough to fail, e.g. x < 10 in one branch
				// and x < 20 in another.
				if (!Intervals.areContradictary(constraints[i], constraints[j])) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Distribue les disjonctions de res sur celles de resI (produit
	 * cartesien des merges).
	 */
	private List distribute(List res, List resI) {
		// An empty side yields the other list; otherwise every pair is merged, so 2 and 3
		// disjunctions give 6.
		if (resI.size() == 0)
			return res;
		if (res.size() == 0)
			return resI;
		List result = new ArrayList();
		for (int i = 0; i < res.size(); i++) {
			Disjunction disj = (Disjunction) res.get(i);
			for (int j = 0; j < resI.size(); j++) {
				Disjunction disjI = (Disjunction) resI.get(j);
				Disjunction newDisj = disj.merge(disjI);
				result.add(newDisj);
			}
		}
		return result;
	}

	public List getProducedVariables() {
		List result = new ArrayList();
		// A node with no set variables yet gives an empty list.
		if (variables != null)
			for (int i = 0; i < variables.length; i++) {
				result.add(variables[i]);
			}
		return result;
	}

	public boolean removeDuplicates() {
		// pas de distinct après un union.
		return false;
	}

	public boolean removeDuplicates(List variables) {
		// pas de distinct après un union.
		return false;
	}
	
	public boolean isDuplicateSensitive() {
		return false;
	}

	public boolean isPSJNode() {
		return false;
	}

	/**
	 * Selections may be pushed below the union into the branches.
	 */
	public boolean canPushSelectionUnder() {
		return true;
	}

	public PlanNode pushNullRejectedVars(List nullRejectedVars) throws LeSelectException {
		List propagateVars = new ArrayList();
		// Only the set variables that match a null-rejected variable are pushed; each branch gets
		// its own members of them.
		for (int i=0; i<variables.length; i++) {
			if (variables[i].searchEqualVariable(nullRejectedVars) != null) {
				propagateVars.add(variables[i]);
			}
		}
		boolean[] isnullRejectedVars = null;
		PlanNode[] subnodes = getSubnodes();
		PlanNode[] newSubnodes = new PlanNode[subnodes.length];
		for (int sni = 0; sni < subnodes.length; sni++) {
			List subPropagateVars = new ArrayList();
			for (int i=0; i<propagateVars.size();i++) {
				PlanSetVariable setVar = (PlanSetVariable) propagateVars.get(i);
				subPropagateVars.add(setVar.getVariables()[sni]);
			}
			newSubnodes[sni] = subnodes[sni].pushNullRejectedVars(subPropagateVars);
			// Positions are looked up in the branch's new output list, since the push may return a
			// rewritten branch.
			List subVariables = newSubnodes[sni].getOutputVariables();
			boolean[] subIsnullRejectedVars = new boolean[subVariables.size()];
			Arrays.fill(subIsnullRejectedVars, false);
			for (int i=0; i<subPropagateVars.size();i++) {
				int index = subVariables.indexOf(subPropagateVars.get(i));
				if (index >= 0) {
					subIsnullRejectedVars[index] = true;
				}
			}
			if (isnullRejectedVars == null) {
				isnullRejectedVars = subIsnullRejectedVars;
			} else {
				if (isnullRejectedVars.length != subIsnullRejectedVars.length) {
					TraceLog.M("[OPT]  msg:Union Node: Output vectors don't have the same size!" + "; ON" + this);
					throw NewOptimizerExceptionHelper.internalError("Union Node: Output vectors don't have the same size!");
				}
				for (int i=0; i<isnullRejectedVars.length; i++) {
					// A column is null-rejected at the union only if every branch marks it, e.g.
					// rejected in one branch but not in another gives false.
					isnullRejectedVars[i] = isnullRejectedVars[i] && subIsnullRejectedVars[i];
				}
			}
		}
		setSubnodes(newSubnodes);
		for (int index=0; index < isnullRejectedVars.length; index++) {
			// Relies on branch output position index matching set variable index. It adds the
			// newly proved set variables to the caller's list, which is changed in place.
			if (isnullRejectedVars[index] && !nullRejectedVars.contains(variables[index])) {
				nullRejectedVars.add(variables[index]);
			}
		}
		return this;
	}

	/**
	 * The union adds no equivalences to the set.
	 */
	public void enrichEquiSet(VariableQuotientSet equiSet) {
	}
	public void attachStatistics() {
		// The false flag marks the statistics as those of a union without duplicate removal.
		addOrReplaceAnnotation(new UnionStatisticsAnnotation(this, false));
	}
	

	public String toAnnotationString() {
		Localization locale = getLocalization();
		// The annotation is the node type name followed by the localization in brackets.
		return getNodeType().getName() + "[" + locale + "]";
	}

}
