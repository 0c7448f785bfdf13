/*
 * Optimizer plan node that sits above one subnode and carries a list of restricted plan variables
 * together with their binding state. Questions about the plan tree, such as column info,
 * constraints, duplicate handling and query plan generation, go straight to the subnode. The
 * output variable list is reordered so restricted variables come last. Binding state lives in an
 * AccessRestrictionImpl built by each constructor, and the access-restriction methods delegate to
 * it. Null-rejection pushdown removes the restricted variables before recursing, and hasKey
 * records the subnode's answer on the candidate key.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QualifiedColumnName;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectNotImplementedException;

import java.util.List;
import java.util.Vector;

public class TargetTableAccessRestrictionNodeImpl extends PipeNodeImpl implements TargetTableAccessRestrictionNode {

	/**
	 * Holds the constructor's list reference, which is also handed to the AccessRestrictionImpl.
	 * This node reads it directly to strip and re-append restricted variables and to print its
	 * annotation.
	 */
	private List<PlanVariable>         restrictedVariables     = null;
	/**
	 * Keeps which restricted variables are solved by cache, by constants or by a pushed selection,
	 * and which are still unsolved. Every AccessRestrictionNode query further down is answered by
	 * it.
	 */
	private AccessRestrictionImpl       accessRestriction       = null;

	/**
	 * @param aPlanTree
	 * @throws LeSelectException 
	 */
	TargetTableAccessRestrictionNodeImpl(final PlanTreeImpl aPlanTree, 
	        final String name, 
	        final List<PlanVariable> restrictedVariables,
	        final List<String> restrictedVariablesNames) throws LeSelectException {
		// Attaches to a plan tree; the constructor below attaches to an existing plan node and is
		// otherwise identical.
		super(aPlanTree);
 		this.restrictedVariables = restrictedVariables;
		// Built after the field is set, so the restriction receives the same list reference; name
		// and the variable names are kept only by the restriction.
		this.accessRestriction = new AccessRestrictionImpl(name, 
		        this.restrictedVariables, 
		        restrictedVariablesNames);
	}


	/**
	 * @param aPlanNode
	 * @throws LeSelectException 
	 */
	TargetTableAccessRestrictionNodeImpl(final PlanNodeImpl aPlanNode,
	        final String name,
	        final List<PlanVariable> restrictedVariables,
	        final List<String> restrictedVariablesNames) throws LeSelectException {
		super(aPlanNode);
		this.restrictedVariables = restrictedVariables;
		this.accessRestriction = new AccessRestrictionImpl(name, 
		        this.restrictedVariables, 
		        restrictedVariablesNames);
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.server.engine.optimizer.PlanNodeImpl#doCanProduceOrder(com.torvevia.datafederator.server.engine.optimizer.PlanVariable[],
	 *      int[])
	 */
	protected int[] doCanProduceOrder(final PlanVariable[] keys, final int[] orders) throws LeSelectException {
		throw new LeSelectNotImplementedException("Never here");
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.server.engine.optimizer.PlanNodeImpl#doPushOrder(com.torvevia.datafederator.server.engine.optimizer.PlanVariable[],
	 *      int[])
	 */
	protected PlanNode doPushOrder(final PlanVariable[] keys, final int[] orders) throws LeSelectException {
		throw new LeSelectNotImplementedException("Never here");
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.server.engine.optimizer.PlanNodeImpl#toIndentedString(java.lang.String)
	 */
	protected String toIndentedString(final String prefix) {
		return null;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#consumeMemory()
	 */
	public boolean consumeMemory() {
		return false;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#hasKey(java.util.List, java.util.List)
	 */
	public boolean hasKey(final List candidateKey, final List possibleValue) throws LeSelectException {
		// getPossibleKey gives a CandidateKey whose hasKey() is tri-state: 1 means the key is
		// already known to hold here, 0 known not to, and any other value means not yet
		// determined.
		final CandidateKey possibleCandidateKey = getPossibleKey(candidateKey, possibleValue);
		final int hasKey = possibleCandidateKey.hasKey();
		if (hasKey == 1)
			return true;
		if (hasKey == 0)
			return false;
		// Reached only when the answer is undetermined. The subnode's result is stored as 1 or 0,
		// so a later call that gets this same CandidateKey returns at the checks above without
		// recursing.
		final boolean subNodeHasKey = doGetSubnode().hasKey(candidateKey, possibleValue);
		possibleCandidateKey.setHasKey(subNodeHasKey ? 1 : 0);
		return subNodeHasKey;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.server.engine.optimizer.NodeImpl#toQueryPlan(com.torvevia.datafederator.server.engine.common.QueryPlanFactory,
	 *      boolean)
	 */
	protected QueryPlan toQueryPlan(final QueryPlanFactory theQPFactory, final boolean stillLocal) throws LeSelectException {
		// No operator is produced for this node: the query plan is built for the subnode alone,
		// passing stillLocal through.
		return subToQueryPlan(theQPFactory, stillLocal, doGetSubnode());
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#attachStatistics()
	 */
	public void attachStatistics() throws LeSelectException {
		throw new LeSelectNotImplementedException("Never here");
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#canPushSelectionUnder()
	 */
	public boolean canPushSelectionUnder() {
		return false;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#computeCost()
	 */
	public CostInfo computeCost() throws LeSelectException {
		throw new LeSelectNotImplementedException("Never here");
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#getColumnInfo(com.torvevia.datafederator.server.engine.optimizer.PlanVariable)
	 */
	@SuppressWarnings("synthetic-access")
	public ColumnInfo getColumnInfo(final PlanVariable variable) throws LeSelectException {
		// Like getUnderlyingConstraints, isDuplicateSensitive and both removeDuplicates methods,
		// this passes straight to the subnode with no change.
		return doGetSubnode().getColumnInfo(variable);
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#getNodeType()
	 */
	public NodeType getNodeType() {
		return NodeType.TARGET_TABLE_ACCESS_RESTRICTION_NODE;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#getUnderlyingConstraints(com.torvevia.datafederator.server.engine.optimizer.PlanVariable,
	 *      java.util.List)
	 */
	public void getUnderlyingConstraints(final PlanVariable var, final List result) throws LeSelectException {
		doGetSubnode().getUnderlyingConstraints(var, result);

	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#isDuplicateSensitive()
	 */
	public boolean isDuplicateSensitive() {
		return doGetSubnode().isDuplicateSensitive();
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#isPSJNode()
	 */
	public boolean isPSJNode() {
		return false;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#pushNullRejectedVars(java.util.List)
	 */
	public PlanNode pushNullRejectedVars(final List nullRejectedVars) throws LeSelectException {
		// Changes the caller's list in place: restricted variables are dropped before the
		// pushdown, so the subnode is never told that a restricted variable rejects nulls, and the
		// caller sees the shortened list afterwards.
		nullRejectedVars.removeAll(this.restrictedVariables);
		final PlanNode newSubnode = doGetSubnode().pushNullRejectedVars(nullRejectedVars);
		// The subnode may hand back a different node, so the result is reinstalled; this node
		// stays in the tree and is returned.
		setSubnode(newSubnode);
		return this;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#removeDuplicates()
	 */
	public boolean removeDuplicates() {
		return doGetSubnode().removeDuplicates();
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#removeDuplicates(java.util.List)
	 */
	public boolean removeDuplicates(final List variables) {
		return doGetSubnode().removeDuplicates(variables);
	}


	/**
	 * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#toAnnotationString()
	 */
	public String toAnnotationString() {
		return super.toAnnotationString() + this.restrictedVariables;
	}


	/**
	 * @throws LeSelectException 
	 * @see com.torvevia.datafederator.server.engine.NodeImpl#doGetOutputVariables()
	 */
	protected Vector doGetOutputVariables() throws LeSelectException {
		// removeAll followed by addAll moves the restricted variables to the end in their own
		// order and also adds any the subnode does not output. For example, subnode output [a, r,
		// b] with restricted [r, s] becomes [a, b, r, s].
		final Vector res = doGetSubnode().doGetOutputVariables();
		res.removeAll(this.restrictedVariables);
        res.addAll(this.restrictedVariables);
		return res;
	}


	/** 
	 * @throws LeSelectException 
	 * @see com.torvevia.datafederator.server.engine.mutable.MutableNodeImpl#doGetOutputVariables(java.util.List)
	 */
	protected void doGetOutputVariables(final List outputVariables) throws LeSelectException {
		// Same reordering as above, applied in place to the caller's list after the subnode has
		// filled it.
		doGetSubnode().doGetOutputVariables(outputVariables);
		outputVariables.removeAll(this.restrictedVariables);
        outputVariables.addAll(this.restrictedVariables);
	}

    public CacheNode getCacheNode() {
        // This and the getters below answer from the restriction object alone; none of them
        // consult the subnode.
        return this.accessRestriction.getCacheNode();
    }

    public List<PlanVariable> getCacheNodeVariables() {
        return this.accessRestriction.getCacheNodeVariables();
    }

    public String getName() {
        return this.accessRestriction.getName();
    }

    public List<PlanVariable> getResolvedVariablesWithCache() {
        return this.accessRestriction.getResolvedVariablesWithCache();
    }

    public List<PlanVariable> getResolvedVariablesWithConstants() throws LeSelectException {
        return this.accessRestriction.getResolvedVariablesWithConstants();
    }

    public String getRestrictedColumnsForExceptionPrinting() {
        return this.accessRestriction.getRestrictedColumnsForExceptionPrinting();
    }

    public AccessRestrictionNode duplicate() throws LeSelectException {
        // Returns whatever the restriction object duplicates; this node's subnode and plan tree
        // are not passed to that call.
        return this.accessRestriction.duplicate();
    }

    public String getRestrictedVariableName(final PlanVariable boundVariable) {
        return this.accessRestriction.getRestrictedVariableName(boundVariable);
    }

    public List<PlanVariable> getUnsolvedVariables() {
        return this.accessRestriction.getUnsolvedVariables();
    }

    public List<PlanEvalVariable> getSolutionWithConstants(PlanVariable solvedVariable) throws LeSelectException {
        return this.accessRestriction.getSolutionWithConstants(solvedVariable);
    }

    public boolean isResolvedByCache() {
        return false;
    }

    public boolean hasUnsolvedVariables() {
        return this.accessRestriction.hasUnsolvedVariables();
    }

    public void setResolvedByCache(boolean resolveByCache) {
        return;
    }

    public List<PlanVariable> getRestrictedVariables() {
        return this.accessRestriction.getRestrictedVariables();
    }

    public List<PlanVariable> getOptionalVariables() {
        return this.accessRestriction.getOptionalVariables();
    }

    public boolean hasRestrictedVariables() {
        return this.accessRestriction.hasRestrictedVariables();
    }

    public void setBindingSolvedWithCache(CacheNode cacheNode,
            List<PlanVariable> leftBoundVariables, List<PlanVariable> rightBoundVariables) {
        // Records the cache node that resolves the binding together with the left and right bound
        // variables; the state is kept in the restriction object.
        this.accessRestriction.setBindingSolvedWithCache(cacheNode, leftBoundVariables, rightBoundVariables);
    }

    public void setBindingSolvedWithConstants(PlanVariable boundVariable, List<PlanEvalVariable> constantValues) {
        this.accessRestriction.setBindingSolvedWithConstants(boundVariable, constantValues);
    }

    public void setBindingSolved(final PlanVariable boundVariable) {
        this.accessRestriction.setBindingSolved(boundVariable);
    }

    public List<PlanVariable> getResolvedVariablesWithPushedSelection() throws LeSelectException {
        return this.accessRestriction.getResolvedVariablesWithPushedSelection();
    }

    public void setBindingSolvedWithPushedSelection(final PlanVariable boundVariable) {
        this.accessRestriction.setBindingSolvedWithPushedSelection(boundVariable);
    }

    public void removeBinding(final PlanVariable boundVariable) {
        this.accessRestriction.removeBinding(boundVariable);
    }
    
    public List<QualifiedColumnName> getUnsolvedColumnsForPrinting() {
        return this.accessRestriction.getUnsolvedColumnsForPrinting();
    }
}
