/*
 * Stores the rows of its single subnode: cost, column info, constraints, keys and order are
 * answered by that subnode, and toQueryPlan wraps the subnode's plan in a store operation. The
 * isVirtual flag, set through setVirtual, is handed to the executable store when the plan is still
 * local. Order pushing replaces the subnode below the store, so the store stays on top of the
 * reordered subtree.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.List;

final class StoreNodeImpl extends PipeNodeImpl implements StoreNode {

	@Override
	public final NodeType getNodeType() {
		return NodeType.STORE;
	}

	/**
	 * Read only when toQueryPlan builds an executable store.
	 */
	boolean isVirtual = false;

	@Override
	public boolean isVirtual() {
		return isVirtual;
	}

	@Override
	public void setVirtual(boolean flag) {
		isVirtual = flag;
	}

	@Override
    public boolean consumeMemory() {
        return false;
    }
    
	@Override
	public final CostInfo computeCost() throws LeSelectException {
		return getSubnode().computeCost();
	}

	/**
	 * stillLocal picks the executable store, which receives the retained columns, the virtual flag
	 * and false, or else the submittable store, which receives only the retained columns.
	 */
	@Override
	protected final QueryPlan toQueryPlan(QueryPlanFactory theQPFactory,
			boolean stillLocal) throws LeSelectException {
		PlanNodeImpl theSubnode = (PlanNodeImpl) getSubnode();
		QueryPlan subQP = subToQueryPlan(theQPFactory, stillLocal, theSubnode);
		if (stillLocal) {
		return theQPFactory.genExecutableStore(subQP, computeColumnsToRetain(), isVirtual, false);
		} else {
			return theQPFactory.genSubmitableStore(subQP, computeColumnsToRetain());
		}
	}

	/**
	 * Whether an order can be produced is decided entirely by the subnode.
	 */
	@Override
	protected int[] doCanProduceOrder(PlanVariable[] keys, int[] orders)
			throws LeSelectException {
		PlanNode subnode = getSubnode();
		if (subnode == null) {
			TraceLog.M("[OPT]  msg:store node  on no children; ON" + this);
			throw NewOptimizerExceptionHelper
					.internalError("store node  on no children");
		}
		return subnode.canProduceOrder(keys, orders);
	}

	@Override
	protected PlanNode doPushOrder(PlanVariable[] keys, int[] orders)
			throws LeSelectException {
		PlanNode subnode = getSubnode();
		if (subnode == null) {
			TraceLog.M("[OPT]  msg:store node  on no children; ON" + this);
			throw NewOptimizerExceptionHelper
					.internalError("store node  on no children");
		}
		// The subnode is detached before pushOrder so the node it returns can be installed here
		// with setSubnode; returning this keeps the store above the reordered subtree.
		subnode.makeOrphan();
		PlanNode newSubnode = subnode.pushOrder(keys, orders);
		setSubnode(newSubnode);
		return this;
	}

	@Override
	public boolean hasKey(List candidateKey, List filters)
			throws LeSelectException {
		PlanNode subnode = getSubnode();
		if (subnode == null) {
			TraceLog.M("[OPT]  msg:store node  on no children; ON" + this);
			throw NewOptimizerExceptionHelper
					.internalError("store node  on no children");
		}
		// 1 or 0 answers at once; anything else asks the subnode and records its answer as 1 or 0
		// on the candidate key, so the next lookup of that key skips the subnode.
		CandidateKey possibleCandidateKey = getPossibleKey(candidateKey,
				filters);
		// 1: key known to exist, 0: known not to exist, otherwise unknown
		int hasKey = possibleCandidateKey.hasKey();
		if (hasKey == 1) {
			return true;
		} else if (hasKey == 0) {
			return false;
		} else {
			boolean subNodeHasKey = subnode.hasKey(candidateKey, filters);
			possibleCandidateKey
					.setHasKey(subNodeHasKey ? 1
							: 0);
			return subNodeHasKey;
		}
	}

	/**
	 * A missing subnode is printed as "null" instead of raising, unlike the order and key methods.
	 */
	@Override
	protected final String toIndentedString(String prefix) {
		StringBuffer sb = new StringBuffer();
		sb.append(prefix + "(Store  ");
		sb.append("\n");
		PlanNodeImpl theSubnode = doGetSubnode();
		if (theSubnode != null) {
			sb.append(theSubnode.toIndentedString(prefix + "    "));
		} else {
			sb.append(prefix + "    null");
		}
		sb.append("\n");
		sb.append(prefix + ")");
		return sb.toString();
	}

	/**
	 * Built from a tree, a parent, or both; the third constructor passes the parent first and the
	 * tree second to PipeNodeImpl.
	 */
	StoreNodeImpl(PlanTreeImpl aPlanTree) throws LeSelectException {
		super(aPlanTree);
	}

	StoreNodeImpl(PlanNodeImpl aParent) throws LeSelectException {
		super(aParent);
	}

	StoreNodeImpl(PlanTreeImpl aPlanTree, PlanNodeImpl aParent)
			throws LeSelectException {
		super(aParent, aPlanTree);
	}

	/**
	 * Whatever the subnode reports, the column is returned with hasIndex set to false.
	 */
	@Override
	public ColumnInfo getColumnInfo(PlanVariable variable)
			throws LeSelectException {
		PlanNode subnode = getSubnode();
		ColumnInfo res = subnode.getColumnInfo(variable);
		res.setHasIndex(false);
		return res;
	}

	@Override
	public void getUnderlyingConstraints(PlanVariable var, List result)
			throws LeSelectException {
		PlanNode subnode = getSubnode();
		subnode.getUnderlyingConstraints(var, result);
	}

	@Override
	public boolean removeDuplicates() {
		return false;
	}

	@Override
	public boolean removeDuplicates(List variables) {
		return false;
	}

	@Override
	public boolean isDuplicateSensitive() {
		return false;
	}

	@Override
	public boolean isPSJNode() {
		// transparent nodes are psj nodes
		return true;
	}

	@Override
	public boolean canPushSelectionUnder() {
		return true;
	}

	@Override
	public PlanNode pushNullRejectedVars(List nullRejectedVars)
			throws LeSelectException {
		return defaultPushNullRejectedVars(nullRejectedVars);
	}

	/**
	 * Same TransparentStatisticsAnnotation as the star semi join node, but this override declares
	 * no LeSelectException.
	 */
	@Override
	public void attachStatistics() {
		addOrReplaceAnnotation(new TransparentStatisticsAnnotation(this));
	}

}
