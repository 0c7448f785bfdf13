/*
 * Pipe plan node that marks a subtree whose results are computed once and shared, identified by an
 * integer id. Variables registered in projectionVars are added to the retained projections in
 * attachProjA, so they stay in the cached output for readers such as CacheNodeAccessImpl.
 * getQueryPlan builds the executable cache plan from the subnode on its first call and returns
 * that same object afterwards, and toQueryPlan goes through it. Keys, cost, column info,
 * constraints and null rejection defer to the subnode. Equality and hashing depend on the id
 * alone.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class CacheNodeImpl extends PipeNodeImpl implements CacheNode {

    private Integer id;
    /**
     * Variables that must be kept in the cache output in addition to what parents request.
     * getUsedVariables returns a copy of them.
     */
    private Vector projectionVars = new Vector();
    /**
     * Set by the first getQueryPlan call and never reset.
     */
    private QueryPlan queryPlan;

    protected CacheNodeImpl(Integer id, List<PlanVariable> outputVars, PlanTreeImpl aPlanTree) throws LeSelectException {
        super(aPlanTree);
        projectionVars.addAll(outputVars);
        this.id = id;
    }

    /**
     * The superclass must attach the projections annotation first, because this method fetches
     * that annotation and appends projectionVars to its parent-retain list.
     */
    public void attachProjA() throws LeSelectException {
        super.attachProjA();
        ProjectionsAnnotation projA = (ProjectionsAnnotation) getAnnotation(Annotation.PROJECTIONS);
        projA.addParentVariablesToRetain(projectionVars);
    }

    /**
     * Appends without checking for duplicates. Call it before the first getQueryPlan call, because
     * the stored plan is not rebuilt afterwards.
     */
    public void addOuputVariable(PlanVariable var) {
        projectionVars.add(var);
    }

    protected final java.util.Vector doGetOutputVariables() throws com.torvevia.datafederator.server.legacycore.LeSelectException {
        return super.doGetOutputVariables();
    }

    protected final void doGetOutputVariables(List outputVariables) throws com.torvevia.datafederator.server.legacycore.LeSelectException {
        super.doGetOutputVariables(outputVariables);
    }

    protected void addParentChainUsedVariables(java.util.List theList) throws com.torvevia.datafederator.server.legacycore.LeSelectException {
        if (parent!=null) {
            parent.addParentChainUsedVariables(theList);
        } else {
            //at the top, variables needed are just variables that were not produced by sub-tree
            theList.addAll(this.doGetNotProducedVariablesToRetain());
        }
    }

    public final List getUsedVariables() {
        return new ArrayList(projectionVars);
    }

    protected String toIndentedString(String prefix) {
        return getNodeType().getName();
    }

    public boolean consumeMemory() {
        return false;
    }

    /**
     * Uses the same memo as other pipe nodes: 1 is known true, 0 is known false, and otherwise the
     * subnode is asked and its answer recorded. The lists are passed down unchanged.
     */
    public boolean hasKey(List candKey, List eqSets) throws LeSelectException {
        PlanNode subnode = doGetSubnode();
        CandidateKey possibleCandidateKey = getPossibleKey(candKey, eqSets);
        int hasKey = possibleCandidateKey.hasKey();
        if (hasKey == 1) {
            return true;
        }
        if (hasKey == 0) {
            return false;
        }

        boolean subNodeHasKey = subnode.hasKey(candKey, eqSets);
        possibleCandidateKey.setHasKey(subNodeHasKey ? 1
                : 0);
        return subNodeHasKey;
    }

    /**
     * stillLocal is ignored, so the cache plan is always built in its local executable form.
     */
    protected QueryPlan toQueryPlan(QueryPlanFactory theQPFactory,
            boolean stillLocal) throws LeSelectException {
        return getQueryPlan(theQPFactory);
    }

    public void attachStatistics() throws LeSelectException {
        addOrReplaceAnnotation(new TransparentStatisticsAnnotation(this));
    }

    public boolean canPushSelectionUnder() {
        return false;
    }

    public CostInfo computeCost() throws LeSelectException {
        PlanNodeImpl theSubnode = doGetSubnode();
        return theSubnode.computeCost();
    }

    /**
     * Two cache nodes are equal exactly when their ids match, whatever their subtrees. hashCode
     * uses only the id, which keeps it consistent with equals.
     */
    public final boolean equals(Object alter) {
        if (alter == null || !alter.getClass().equals(this.getClass())) {
            return false;
        } else {
            CacheNodeImpl otherCache = (CacheNodeImpl) alter;
            return java.util.Objects.equals(otherCache.getId(), this.getId());
        }
    }

    public ColumnInfo getColumnInfo(PlanVariable variable) throws LeSelectException {
        return doGetSubnode().getColumnInfo(variable);
    }

    public NodeType getNodeType() {
        return NodeType.CACHE_NODE;
    }

    /**
     * Produces no new variables, so everything it outputs comes from the subnode.
     */
    public List getProducedVariables() {
        return new ArrayList();
    }

    public void getUnderlyingConstraints(PlanVariable var, List result) throws LeSelectException {
        doGetSubnode().getUnderlyingConstraints(var, result);
    }

    public boolean isDuplicateSensitive() {
        return false;
    }

    public boolean isPSJNode() {
        return false;
    }

    public PlanNode pushNullRejectedVars(List nullRejectedVars) throws LeSelectException {
        PlanNode newSubnode = doGetSubnode().pushNullRejectedVars(nullRejectedVars);
        setSubnode(newSubnode);
        return this;
    }

    public boolean removeDuplicates() {
        return false;
    }

    public boolean removeDuplicates(List variables) {
        return false;
    }

    protected int[] doCanProduceOrder(PlanVariable[] keys, int[] orders) throws LeSelectException {
        int[] result = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            result[i] = -1;
        }
        return result;
    }

    protected PlanNode doPushOrder(PlanVariable[] keys, int[] orders) throws LeSelectException {
        return null;
    }

    public final int hashCode() {
        return id.intValue();
    }

    public String toString() {
        return "CacheNode (" + id + ")" ;
    }

    public Integer getId() {
        return id;
    }

    /**
     * Converts the subnode in local mode, then wraps the result in a multi-access cache plan
     * tagged with this id and the retained columns. Later calls return the stored plan.
     */
    public QueryPlan getQueryPlan(QueryPlanFactory theQPFactory) throws LeSelectException {
        if (queryPlan == null) {
            QueryPlan subQP = subToQueryPlan(theQPFactory, true, (CorePlanNodeImpl)getSubnode());
            queryPlan = theQPFactory.genExecutableMultiAccessCache(subQP, computeColumnsToRetain(), getId());
        }
        return queryPlan;
    }

    public String toAnnotationString() {
        return getNodeType().getName() + "_" + getId();
    }
}
