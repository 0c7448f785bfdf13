/*
 * Plans a union that removes duplicate rows, reusing the union-all node and overriding only what
 * the duplicate removal changes. Column statistics and costs are still summed over the subnodes,
 * but the estimated row count comes from the distinct-value counts of the output columns. When the
 * plan is still local, toQueryPlan rewrites the node as a grouping node over a union-all of the
 * same subnodes, so duplicates are removed by grouping. Otherwise the set operator is submitted
 * with the union-distinct type that every constructor sets.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.SetOperationNode;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Releave specificites des UnionDistinctNode qui ne sont pas communes aux
 * UnionNodeImpl.
 */
public class UnionDistinctNodeImpl extends UnionNodeImpl implements UnionNode {

	/**
	 * Reports the same node type as the plain union; the distinct flavour is told apart only by
	 * setNodeType.
	 */
	public NodeType getNodeType() {
		return NodeType.UNION;
	}

	/**
	 * on consomme de la mémoire car on fait un distinct
	 */
	public boolean consumeMemory() {
		return true;
	}

	/**
	 * ColumnInfo du résultat d'une UnionDistinctNode
	 * 
	 * @param avar
	 * @return ColumnInfo
	 * @throws LeSelectException
	 */
	public ColumnInfo getColumnInfo(PlanVariable avar) throws LeSelectException {
		List outputVars = getOutputVariables();
		// on retrouve la planSetVariable équivalente parmi les sorties
		PlanSetVariable setVar = (PlanSetVariable) avar
				.searchEqualVariable(outputVars);
		// The i-th member of the set variable is the i-th subnode's column, so each subnode is
		// asked about its own variable and the answers are folded into the first one with sumUp.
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
		// With one output column, distinct rows hold each value once, so an equality selection
		// yields one row.
		if (outputVars.size() == 1) {
			res.setNbResultsOnEqSel(1);
		}
		return res;
	}

	/**
	 * 
	 * CostInfo d'une UnionDistinctNode
	 * 
	 * @return CostInfo
	 * @throws LeSelectException
	 */
	public CostInfo computeCost() throws LeSelectException {
		List outputVars = getOutputVariables();
		// Estimated rows are the sum of the per-column distinct counts, e.g. two columns with 10
		// and 5 distinct values give 15.
		long totalCardinality = 0;
		// on ajoute les cardinalités de chaque colonne pour avoir le nombre
		// total de lignes
		for (int i = 0; i < outputVars.size(); i++) {
			ColumnInfo ci = getColumnInfo((PlanVariable) outputVars.get(i));
			totalCardinality += ci.getNbDistinctValues();
		}

		PlanNodeImpl[] theSubnodes = doGetSubnodes();

		double totalCost = 0;
		CostInfo theSubnodeCI = null;
		for (int indexSubnodes = theSubnodes.length - 1; indexSubnodes >= 0; indexSubnodes--) {
			theSubnodeCI = theSubnodes[indexSubnodes].computeCost();
			totalCost += theSubnodeCI.getCost();
		}

		CostInfo costInfo = new CostInfo(totalCost, totalCardinality,
				computeTupleSize());
		// Unlike the plain union's cost, this cost also carries an extra tuple factor.
		costInfo.addTupleFactor(0.0001);
		return costInfo;
	}

	/**
	 * le noeud union est une clé si le candidate key emcompasse toutes les
	 * variables de la sortie
	 */
	public boolean hasKey(List candidateKey, List filters)
			throws LeSelectException {

		// The filters are ignored: because every row is distinct, a key is found only when the
		// candidate names exactly the output columns, checked by equal size and full containment.
		List outputVars = getOutputVariables();
		// si la longueur est la même et qu'on a tout contenu, on a bien une clé
		if (outputVars.size() != candidateKey.size()) {
			return false;
		}
		if (candidateKey.containsAll(outputVars)) {
			return true;
		}
		return false;
	}

	/**
	 * Same layout as the plain union's dump, with a different header; a null subnode prints as
	 * "null", and a failure to read the outputs appends a marker and then prints an empty variable
	 * list.
	 */
	protected String toIndentedString(String indent) {
        StringBuffer sb = new StringBuffer();
        sb.append(indent + "(Union Distinct on ");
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
	// setNodeType 2 : union distinct
	UnionDistinctNodeImpl(PlanNodeImpl aParent, PlanTreeImpl aPlanTree)
			throws LeSelectException {
		super(aParent, aPlanTree);
		// Set after super, overriding the UNION_ALL value that the UnionNodeImpl constructors
		// assign.
		setNodeType = SetOperationNode.UNION_DISTINCT;
	}

	UnionDistinctNodeImpl(PlanTreeImpl aPlanTree) throws LeSelectException {
		super(aPlanTree);
		setNodeType = SetOperationNode.UNION_DISTINCT;
	}

	UnionDistinctNodeImpl(PlanNodeImpl aParent) throws LeSelectException {
		super(aParent);
		setNodeType = SetOperationNode.UNION_DISTINCT;
	}

	protected int[] doCanProduceOrder(PlanVariable[] keys, int[] orders)
			throws LeSelectException {
		
		int result[] = new int[orders.length];
		// -1 means the order cannot be produced, for every key, which matches doPushOrder refusing
		// to push one.
		Arrays.fill(result, -1);
		return result;
	}

	protected QueryPlan toQueryPlan(QueryPlanFactory theQPFactory, boolean stillLocal) throws LeSelectException {

		// Builds a grouping node under this node's parent from an empty vector and this node's
		// output variables, then places a union-all below it that takes over these subnodes, so
		// the duplicate removal runs as a grouping step.
		if (stillLocal) {
			GroupByAggregateNodeImpl distinctNode = new GroupByAggregateNodeImpl(
					(PlanNodeImpl) getParent(), new Vector(),
					doGetOutputVariables());
			UnionNode unionAll = new UnionNodeImpl(distinctNode, tree);
			unionAll.setSubnodes(getSubnodes());
			unionAll.setVariablesToRetain(getVariablesToRetain());
			distinctNode.setVariablesToRetain(getVariablesToRetain());
			distinctNode.setSubnode(unionAll);
			return distinctNode.toQueryPlan(theQPFactory, stillLocal);
		} else {
			return super.toQueryPlan(theQPFactory, stillLocal);
		}

	}

	protected PlanNode doPushOrder(PlanVariable[] keys, int[] orders)
			throws LeSelectException {
		// Reached only if a caller ignores the -1 codes from doCanProduceOrder.
		TraceLog.M("[OPT]  msg:push order is impossible under union distinct" + " ; ON" + this);
		throw NewOptimizerExceptionHelper.internalError("push order is impossible under union distinct ");
	}

	public boolean removeDuplicates() {
		// on fait un distinct sur toutes les colonnes: on est donc conforme à
		// tout.
		return true;
	}

	public boolean removeDuplicates(List variables) {
		// A single column is enough; otherwise every set variable of this node must appear in the
		// list, so an empty list with two columns gives false.
		if (this.variables.length == 1) {
			return true;
		}
		for (int i = 0; i < this.variables.length; i++) {
			PlanVariable key = this.variables[i];
			if (!variables.contains(key)) {
				return false;
			}
		}
		return true;
	}
	public void attachStatistics() {
		// The true flag marks the statistics as those of a distinct union; the plain union passes
		// false.
		addOrReplaceAnnotation(new UnionStatisticsAnnotation(this, true));
	}

}
