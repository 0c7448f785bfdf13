/*
 * Leaf plan node that reads the rows of a shared cache node instead of recomputing them. Its
 * output variables pair by position with the cache's variables held in inputVariables, and column
 * statistics are answered by translating an output variable to its cache counterpart. Plan
 * generation looks the cache node up in the plan tree by id and wraps that node's plan in a
 * multi-access reference. Cost is fixed, statistics come from
 * CacheNodeReferenceStatisticsAnnotation, and the remaining planner questions get constant
 * answers.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.QueryTable;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.BindingPattern;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class CacheNodeAccessImpl extends PlanNodeImpl implements AccessNode {

    /**
     * This node's own copy of its outputs. Position i pairs with position i of inputVariables.
     */
    private Vector outputVars = new Vector();
    /**
     * Kept as the list passed in. It must be aligned with outputVars for getInputVar to work.
     */
    private List<PlanVariable> inputVariables;
    private CacheNode cacheNode;
    /**
     * Taken from the cache node at construction. It is used for the plan-tree lookup and in
     * printed names.
     */
    private Integer cacheId;

    public CacheNodeAccessImpl(CacheNode cacheNode, List<PlanVariable> inputVars, List<PlanVariable> outputVars) throws LeSelectException {
        super((PlanTreeImpl) cacheNode.getPlanTree());
        this.outputVars.addAll(outputVars);
        this.cacheNode = cacheNode;
        this.inputVariables = inputVars;
        this.cacheId = cacheNode.getId();
    }


    public List<PlanVariable> getInputVariables() {
        return inputVariables;
    }

    /**
     * Maps an output variable to the cache variable at the same position. For example, outputs [x,
     * y] over inputs [a, b] map y to b.
     */
    private PlanVariable getInputVar(PlanVariable outputVar) {
        int index = outputVars.indexOf(outputVar);
        return inputVariables.get(index);
    }

    public Integer getCacheId() {
        return this.cacheId;
    }

    /**
     * Resolves the cache node through the plan tree by cacheId rather than through the stored
     * reference, then wraps its plan together with the columns to retain.
     */
    protected QueryPlan toQueryPlan(QueryPlanFactory theQPFactory, boolean stillLocal) throws LeSelectException {
        return theQPFactory.genExecutableMultiAccessReference(getPlanTree().getCacheNode(cacheId).toQueryPlan(theQPFactory), computeColumnsToRetain());
    }

    public BindingPattern getBindingPattern() {
        return null;
    }

    public BindingPattern getFreeBindingPattern() {
        return null;
    }

    /**
     * Returns the field itself, so a caller's changes alter this node's outputs. The list overload
     * below copies into the caller's list instead.
     */
    protected final java.util.Vector doGetOutputVariables()
            throws com.torvevia.datafederator.server.legacycore.LeSelectException {
        return outputVars;
    }

    protected final void doGetOutputVariables(List outputVariables) throws com.torvevia.datafederator.server.legacycore.LeSelectException {
        outputVariables.addAll(outputVars);
    }

    public List getUsedVariables() throws LeSelectException {
        List list = new ArrayList();
        list.addAll(outputVars);
        return list;
    }

    public String toAnnotationString() {
        return super.toAnnotationString() + "_CA_" + cacheId;
    }

    public List getStatUsefulVariables() {
        return null;
    }

    public QueryTable getTable() {
        return null;
    }

    public List getTableKeys() throws LeSelectException {
        return null;
    }

    /**
     * Sizes the result by the orders array and marks every entry with -1.
     */
    protected int[] doCanProduceOrder(PlanVariable[] keys, int[] orders) throws LeSelectException {
        int[] result = new int[orders.length];
        Arrays.fill(result, -1);
        return result;
    }

    protected PlanNode doPushOrder(PlanVariable[] keys, int[] orders) throws LeSelectException {
        return null;
    }

    protected void doSetIthSubnode(PlanNodeImpl newSubnode, int subnodeIndex) throws LeSelectException {
    }

    protected void doSetSubnodes(PlanNodeImpl[] newSubnodes) throws LeSelectException {
    }

    public boolean returnsEmptyResult() throws LeSelectException {
        return false;
    }

    protected String toIndentedString(String prefix) {
        return "CacheAccessOn "+cacheId;
    }

    /**
     * Installs the one-row statistics annotation, replacing any existing statistics annotation.
     */
    public void attachStatistics() throws LeSelectException {
        addOrReplaceAnnotation( new CacheNodeReferenceStatisticsAnnotation( this ) );
    }

    public boolean canPushSelectionUnder() {
        return false;
    }

    /**
     * Fixed constants that do not depend on the cached subtree.
     */
    public CostInfo computeCost() throws LeSelectException {
        return new CostInfo(0.0001, 1L, 1);
    }

    public void enrichEquiSet(VariableQuotientSet equiSet) {
    }

    /**
     * Asks the cache node about the paired input variable, so the statistics reflect the cached
     * column.
     */
    public ColumnInfo getColumnInfo(PlanVariable variable) throws LeSelectException {
        return cacheNode.getColumnInfo(getInputVar(variable));
    }

    public NodeType getNodeType() {
        return NodeType.CACHE_REFERENCE_NODE;
    }

    public void getUnderlyingConstraints(PlanVariable var, List result) throws LeSelectException {
    }

    public boolean isDuplicateSensitive() {
        return false;
    }

    public boolean isPSJNode() {
        return false;
    }

    public PlanNode pushNullRejectedVars(List nullRejectedVars) throws LeSelectException {
        return null;
    }

    public boolean removeDuplicates() {
        return false;
    }

    public boolean removeDuplicates(List variables) {
        return false;
    }

    public boolean consumeMemory() {
        return false;
    }

    public boolean hasKey(List candKey, List eqSets) throws LeSelectException {
        return false;
    }
}
