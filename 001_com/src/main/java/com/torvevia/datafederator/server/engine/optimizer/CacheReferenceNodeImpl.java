/*
 * Represents, in the optimizer's plan, a node that reads rows from a cache node already in the
 * same plan tree rather than computing them again. The constructor copies the given reference
 * variables, makes the cache node its subnode and keeps the cache's id. The reference variables
 * alone serve as the node's outputs and used variables. When the executable plan is built, each
 * retained variable is mapped to a column index in the cache's outputs, and that index array goes
 * to the factory with the cache's own plan. Many optimizer hooks, such as cost, statistics,
 * ordering and duplicates, do nothing and return false or null.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class CacheReferenceNodeImpl extends PipeNodeImpl {
    /**
     * Kept in the order given to the constructor, so this order fixes the order of output and used
     * variables.
     */
    private Vector<PlanCacheReferenceVariable> referenceVars = new Vector<PlanCacheReferenceVariable>();
    /**
     * The cache is found again through this id in the plan tree, both when generating the plan and
     * in getCacheNode.
     */
    private Integer cacheId;

    /**
     * Constructor
     *
     * @param cacheNode
     *            the Cache node to apply the multi-access to
     * @param referenceVariables
     *            the reference variables
     * @throws LeSelectException
     */
    public CacheReferenceNodeImpl(final CacheNode cacheNode, List<PlanCacheReferenceVariable> referenceVariables) throws LeSelectException {

        // The node joins the cache node's plan tree; a tree that is not a PlanTreeImpl fails the
        // cast with ClassCastException.
        super((PlanTreeImpl) cacheNode.getPlanTree());
        referenceVars.addAll(referenceVariables);
        // computeColumnsToRetainWithReference reads the cache back through doGetSubnode, so the
        // subnode must be this CacheNodeImpl.
        setSubnode(cacheNode);
        cacheId = cacheNode.getId();
    }

    protected final QueryPlan toQueryPlan(final QueryPlanFactory theQPFactory,
            boolean stillLocal) throws LeSelectException {

        int[] columnsToRetain = computeColumnsToRetain();
        /*
         * columnsToRetain contains the index of the columns of the cache table
         * to retain. We have to convert columnsToRetain so that it contains the
         * index of the variables to retain. We cannot use reference variables
         * because in the set vectors, they are generated on the fly and the
         * equality is not available.
         */

        columnsToRetain = computeColumnsToRetainWithReference();

        // The cache's plan is fetched through the plan tree by id; if variablesToRetain is null,
        // the index array passed here is null.
        return theQPFactory.genExecutableMultiAccessReference(getPlanTree().getCacheNode(cacheId).toQueryPlan(theQPFactory),
                columnsToRetain);
    }

    /**
     * Maps each retained variable to the position of its cache variable among the cache's outputs.
     * For example, if the cache outputs [a, b, c] and the retained references point to c then a,
     * the result is [2, 0]. It returns null when variablesToRetain is null.
     */
    private int[] computeColumnsToRetainWithReference() throws LeSelectException {
        // extract the cache
        CacheNodeImpl cacheNode = (CacheNodeImpl) doGetSubnode();
        Vector cacheVarToRetain = cacheNode.getOutputVariables();
        if (variablesToRetain != null) {
            int nbColumns = variablesToRetain.size();
            int[] theResult = new int[nbColumns];

            for (int i = 0; i < variablesToRetain.size(); i++) {
                // Every retained variable must be a PlanCacheReferenceVariable, or the cast throws
                // ClassCastException.
                PlanCacheReferenceVariable refVar = (PlanCacheReferenceVariable) variablesToRetain.get(i);
                PlanVariable varCache = refVar.getCacheReference();
                // indexOf matches by equals and yields -1 when the cache variable is not among the
                // cache outputs, and that -1 is stored as it is.
                int indexOfCacheVar = cacheVarToRetain.indexOf(varCache);
                theResult[i] = indexOfCacheVar;
            }
            return theResult;
        }
        return null;
    }

    /**
     * Chooses the required outputs for the projection annotation. Under a set node all outputs are
     * required, otherwise variablesToRetain when set, and otherwise the three-argument form is
     * used. The used variables are passed twice and the third list is empty.
     */
    public void attachProjA() throws LeSelectException {

        if (isChildOfSetNode()) {
            addOrReplaceAnnotation(new ProjectionsAnnotation(getUsedVariables(), getUsedVariables(), new ArrayList(),
                    getOutputVariables()));
        } else if (variablesToRetain != null) {
            addOrReplaceAnnotation(new ProjectionsAnnotation(getUsedVariables(), getUsedVariables(), new ArrayList(),
                    variablesToRetain));
        } else {
            // requiredVars = usedVars
            addOrReplaceAnnotation(new ProjectionsAnnotation(getUsedVariables(), getUsedVariables(), new ArrayList()));
        }
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#doGetOutputVariables()
     */
    protected Vector doGetOutputVariables() throws LeSelectException {
        // A new vector is built on each call, so a caller changing the result leaves referenceVars
        // untouched.
        Vector<PlanVariable> outputVars = new Vector<PlanVariable>();
        outputVars.addAll(referenceVars);
        return outputVars;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#doGetOutputVariables(java.util.List)
     */
    protected void doGetOutputVariables(List outputVariables) throws LeSelectException {
        outputVariables.addAll(referenceVars);
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#doPushOrder(com.torvevia.datafederator.server.engine.optimizer.PlanVariable[],
     *      int[])
     */
    protected PlanNode doPushOrder(PlanVariable[] keys, int[] orders) throws LeSelectException {
        // do nothing
        return null;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#consumeMemory()
     */
    public boolean consumeMemory() {
        // do nothing
        return false;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#hasKey(java.util.List,
     *      java.util.List)
     */
    public boolean hasKey(List candidateKey, List filters) throws LeSelectException {
        // do nothing
        return false;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#attachStatistics()
     */
    public void attachStatistics() throws LeSelectException {
        // do nothing
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#canPushSelectionUnder()
     */
    public boolean canPushSelectionUnder() {
        // do nothing
        return false;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#computeCost()
     */
    public CostInfo computeCost() throws LeSelectException {
        // do nothing
        return null;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#getColumnInfo(com.torvevia.datafederator.server.engine.optimizer.PlanVariable)
     */
    public ColumnInfo getColumnInfo(PlanVariable variable) throws LeSelectException {
        // do nothing

        return null;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#getNodeType()
     */
    public NodeType getNodeType() {
        // This type lets callers tell a cache reference apart from other plan nodes without a
        // cast.
        return NodeType.CACHE_REFERENCE_NODE;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#getUnderlyingConstraints(com.torvevia.datafederator.server.engine.optimizer.PlanVariable,
     *      java.util.List)
     */
    public void getUnderlyingConstraints(PlanVariable var, List result) throws LeSelectException {
        // do nothing
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#isDuplicateSensitive()
     */
    public boolean isDuplicateSensitive() {
        // do nothing
        return false;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#isPSJNode()
     */
    public boolean isPSJNode() {
        // do nothing
        return false;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#pushNullRejectedVars(java.util.List)
     */
    public PlanNode pushNullRejectedVars(List nullRejectedVars) throws LeSelectException {
        // do nothing
        return null;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#removeDuplicates()
     */
    public boolean removeDuplicates() {
        // do nothing
        return false;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#removeDuplicates(java.util.List)
     */
    public boolean removeDuplicates(List variables) {
        // do nothing
        return false;
    }

    protected final String toIndentedString(String prefix) {
        // The prefix is ignored, so the text has no indentation and does not describe the subnode.
        return ("CacheReference on CACHE_" + cacheId);
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#toAnnotationString()
     */
    public String toAnnotationString() {
        // Appends the cache id to the inherited annotation text; for cache 3 it ends with "_3".
        return super.toAnnotationString() + "_" + cacheId;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#getUsedVariables()
     */
    public List getUsedVariables() throws LeSelectException {
        // Used variables are exactly the reference variables, returned in a fresh list.
        List list = new ArrayList();
        list.addAll(referenceVars);
        return list;
    }

    /**
     * @see CacheNodeImpl#getId()
     * @return the id of the referenced cache node
     */
    public Integer getCacheId() {
        // May be null only if the cache node's getId returned null during construction.
        return cacheId;
    }

    /**
     * @return the cache node
     * @throws LeSelectException
     */
    public CacheNode getCacheNode() throws LeSelectException {
        // Looks up the cache by id each time, so it returns whatever node the plan tree holds
        // under that id now.
        return getPlanTree().getCacheNode(cacheId);
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#doCanProduceOrder(com.torvevia.datafederator.server.engine.optimizer.PlanVariable[],
     *      int[])
     */
    protected int[] doCanProduceOrder(PlanVariable[] keys, int[] orders) throws LeSelectException {
        // nothing
        return null;
    }

    
    
    /**
     * Returns a new list, so callers may change it without altering this node's variables.
     */
    public List<PlanCacheReferenceVariable> getCacheReferenceVariables(){
    	List<PlanCacheReferenceVariable> result = new ArrayList<PlanCacheReferenceVariable>();
    	result.addAll(referenceVars);
    	return result;
    }
}
