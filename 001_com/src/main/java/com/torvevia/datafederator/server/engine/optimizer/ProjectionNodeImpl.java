package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.List;
import java.util.Vector;

/** Projection node.
 */
final class ProjectionNodeImpl extends PipeNodeImpl implements ProjectionNode {
    /** {@inheritDoc} */
    @Override
    public final NodeType getNodeType() {
        return NodeType.PROJECTION;
    }

    /** {@inheritDoc} */
    @Override
    public boolean consumeMemory() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public final CostInfo computeCost() throws LeSelectException {
        // a projection node does nothing but retrieving the underly cost
        final CostInfo theSubnodeCI = doGetSubnode().computeCost();
        // Reuses the subnode's CostInfo object and overwrites only the tuple size with this
        // projection's narrower width.
        theSubnodeCI.addTupleFactor(0.0);
        theSubnodeCI.setTupleSize(this.computeTupleSize());
        return theSubnodeCI;
    }

    /** Build a query plan project for this node. This
     * returns the underlying query plan if no projection is needed.
     * @param theQPFactory query plan factory.
     * @param stillLocal in-locality production.
     * @return the constructed query plan.
     */
    @Override
    protected final QueryPlan toQueryPlan(final QueryPlanFactory theQPFactory, final boolean stillLocal) throws LeSelectException {
        final int[] columnsToRetain = computeColumnsToRetain();
        final QueryPlan subQP = subToQueryPlan(theQPFactory, stillLocal, doGetSubnode());
        // A null array means no column needs dropping, so the sub plan is returned without a
        // project step.
        if (columnsToRetain != null) {
            // A local plan gets an executable project; otherwise the project is built in
            // submitable form.
            if (stillLocal) {
                return theQPFactory.genExecutableProject(subQP, columnsToRetain);
            }
            return theQPFactory.genSubmitableProject(subQP, columnsToRetain);
        }
        return subQP;
    }

    /** {@inheritDoc} */
    @Override
    public final int countVariables() {
        return getVariablesToRetain().size();
    }

    /** {@inheritDoc} */
    @Override
    public final PlanVariable getVariable(final int index) {
        return (PlanVariable) getVariablesToRetain().get(index);
    }

    /** {@inheritDoc}. Returns the retain variables. */
    @Override
    public final List getUsedVariables() {
        return getVariablesToRetain();
    }

    /** {@inheritDoc} */
    @Override
    public PlanNode getNodeUnderProjection(final List projections) {
        PlanNode res = this;
        // Walks down a chain of consecutive projections, adding each one to the caller's list, and
        // returns the first node that is not a projection, or null.
        while (res != null && (res instanceof ProjectionNode)) {
            projections.add(res);
            res = ((PipeNode) res).getSubnode();
        }
        return res;
    }

    /** {@inheritDoc} */
    @Override
    protected final String toIndentedString(final String prefix) {
        final StringBuffer sb = new StringBuffer();
        sb.append(prefix + "(Project on ");
        sb.append(getLocalization());
        sb.append("\n");
        // Prints a placeholder instead of failing when the node has no child.
        if ((PlanNodeImpl) getSubnode() != null) {
            sb.append(((PlanNodeImpl) getSubnode()).toIndentedString(prefix + "    "));
        } else {
            sb.append(prefix + "NULL CHILDREN");
        }
        sb.append("\n");
        sb.append(prefix + "    {" + getVariablesToRetain() + "}");
        sb.append("\n");
        sb.append(prefix + ")");
        return sb.toString();
    }

    /** Create a projection given children and variables.
     * @param aParent parent nodes.
     * @param theVariables projected variables.
     * @throws LeSelectException creation error.
     */
    ProjectionNodeImpl(final PlanNodeImpl aParent, final Vector theVariables) throws LeSelectException {
        super(aParent);
        setVariablesToRetain(theVariables);
    }

    /** Create a projection node.
     * @param aPlanTree plan tree of the new node.
     * @param theVariables variables the node will project.
     * @throws LeSelectException a problem occured during creation.
     */
    ProjectionNodeImpl(final PlanTreeImpl aPlanTree, final Vector theVariables) throws LeSelectException {
       // Passes a null parent; the child is attached later.
       this(aPlanTree, null, theVariables);
    }

    /** Constructor.
     * Create a projection given children and variables.
     * @param aPlanTree plan tree of the new node.
     * @param aParent parent nodes.
     * @param theVariables projected variables.
     * @throws LeSelectException creation error.
     */
    ProjectionNodeImpl(final PlanTreeImpl aPlanTree, final PlanNodeImpl aParent, final Vector theVariables) throws LeSelectException {
        super(aParent, aPlanTree);
        setVariablesToRetain(theVariables);
    }

    /** Asks the subnode whether it can produce the requested order.
     * @param keys the variables to order.
     * @param ord int[] the order to apply on variables.
     * @return the answer of the subnode.
     * @throws LeSelectException this node has no children (incoherent node), or the subnode failed.
     */
    @Override
    protected int[] doCanProduceOrder(final PlanVariable[] keys, final int[] ord) throws LeSelectException {
        final PlanNode subnode = getSubnode();
        if (subnode == null) {
            TraceLog.M(new StringBuilder().append("[OPT] PROJ AS LEAF ").append(this).append(" msg:").append("projection on null child").toString());
            throw NewOptimizerExceptionHelper.internalError("projection on null child");
        }
        return subnode.canProduceOrder(keys, ord);
    }

    /** Pushes the requested order down to the subnode and keeps this projection on top.
     * @param keys the variables to order.
     * @param ord int[] the order to apply on variables.
     * @return this node.
     * @throws LeSelectException this node has no children (incoherent node), or the subnode failed.
     */
    @Override
    protected PlanNode doPushOrder(final PlanVariable[] keys, final int[] ord) throws LeSelectException {
        final PlanNode subnode = getSubnode();
        if (subnode == null) {
            TraceLog.M(new StringBuilder().append("[OPT] PROJ AS LEAF ").append(this).append(" msg:").append("projection on null child").toString());
            throw NewOptimizerExceptionHelper.internalError("projection on null child");
        }
        // The subnode is detached first so that the node returned by pushOrder, which may be a new
        // one, can be attached here as the child.
        subnode.makeOrphan();
        final PlanNode newSubnode = subnode.pushOrder(keys, ord);
        setSubnode(newSubnode);
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasKey(final List candidateKey, final List aInputKeys) throws LeSelectException {
        final PlanNode subnode = getSubnode();
        if (subnode == null) {
            TraceLog.M(new StringBuilder().append("[OPT] PROJ AS LEAF ").append(this).append(" msg:").append("projection on null child").toString());
            throw NewOptimizerExceptionHelper.internalError("projection on null child");
        }
        // The candidate key caches a three-state answer: 1 known key, 0 known non-key, anything
        // else not yet computed.
        final CandidateKey possibleCandidateKey = getPossibleKey(candidateKey, aInputKeys);

        final int hasKey = possibleCandidateKey.hasKey();
        if (hasKey == 1) {
            return true;
        }
        if (hasKey == 0) {
            return false;
        }

        boolean subNodeHasKey;

        // A projection does not change the rows, so the key question is answered by the subnode.
        subNodeHasKey = subnode.hasKey(candidateKey, aInputKeys);

        // Caches the subnode's answer so later calls return without asking the subnode again.
        possibleCandidateKey.setHasKey(subNodeHasKey?1:0);

        return subNodeHasKey;
    }

    /** {@inheritDoc}. Properties are propagated here. */
    @Override
    public ColumnInfo getColumnInfo(final PlanVariable aVarToCheck) throws LeSelectException {
        final PlanNode subnode = getSubnode();
        // A projection passes column values through unchanged, so column properties come from the
        // subnode.
        return subnode.getColumnInfo(aVarToCheck);
    }

    /** {@inheritDoc}. */
    @Override
    public void getUnderlyingConstraints(final PlanVariable aVarToCheck, final List result) throws LeSelectException {
        final PlanNode subnode = getSubnode();
        subnode.getUnderlyingConstraints(aVarToCheck, result);
    }

    /** {@inheritDoc} */
    @Override
    public boolean removeDuplicates() {
        // A projection keeps duplicate rows; it only drops columns.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean removeDuplicates(final List variables) {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDuplicateSensitive() {
        // Duplicate rows in the input do not change what this node does, so it reports no
        // sensitivity to them.
        return false;
    }

    /** A projection is considered a PSJ node. */
    @Override
    public boolean isPSJNode() {
        return true;
    }

    /** Answer wether the selection pass under or not. */
    @Override
    public boolean canPushSelectionUnder() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public PlanNode pushNullRejectedVars(final List nullRejectedVars) throws LeSelectException {
        return defaultPushNullRejectedVars(nullRejectedVars);
    }

    /** {@inheritDoc} */
    @Override
    protected void addParentChainUsedVariables(final List theList) throws LeSelectException {
        final List usedVariables = getUsedVariables();
        if (usedVariables != null) {
            // Only the retained variables are needed from the nodes below, so those are what this
            // node adds to the list.
            theList.addAll(usedVariables);
        }
    }

    @Override
    public void attachProjA() throws LeSelectException {
        addOrReplaceAnnotation(new ProjectionsAnnotation(null, null, null, this.variablesToRetain));
    }

    @Override
    public void attachStatistics() {
        addOrReplaceAnnotation(new TransparentStatisticsAnnotation(this));

    }
}
