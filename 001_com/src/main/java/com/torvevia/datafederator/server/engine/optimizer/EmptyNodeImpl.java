package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.List;
import java.util.Vector;

/**
 * A Empty node, that produces no tuple. This node may be added to the tree of a
 * contradictory query to have a valid tree, without having to execute anything.
 */
final class EmptyNodeImpl extends PipeNodeImpl implements EmptyNode {
    /**
     * 
     * @see PlanNode#getNodeType()
     */
    public final NodeType getNodeType() {
        return NodeType.EMPTY_NODE;
    }

    /**
     * @see PlanNode#consumeMemory()
     */
    public boolean consumeMemory() {
        return false;
    }

    /**
     * Computes the cost of this node.
     * 
     * @return a CostInfo object.
     * @throws LeSelectException
     *             in case of error
     */
    public final CostInfo computeCost() throws LeSelectException {
        return new CostInfo(0, 0, 0);
    }

    /**
     * Builds the query plan of this node.
     * 
     * @param theQPFactory
     *            factory.
     * @param stillLocal
     *            flag.
     * @return a QueryPlan in case where node is local to a datasource.
     * @throws LeSelectException
     *             in case of error.
     */
    protected final QueryPlan toQueryPlan(final QueryPlanFactory theQPFactory,
                                          boolean stillLocal)
            throws LeSelectException {
        final PlanNodeImpl theSubnode = (PlanNodeImpl) getSubnode();
        // Each retained variable is mapped to its position in the subnode's output vector, so the
        // plan can keep those columns of the subnode's tuples.
        final int[] ctr = computeColumnsToRetain(getSubnode().getOutputVariables());
        // The subnode is still turned into a plan, so the empty plan keeps the subnode's shape and
        // localization even though it yields no tuple.
        final QueryPlan subQP = subToQueryPlan(theQPFactory, stillLocal,
                                               theSubnode);
        // The executable variant is used while the node is still local and the submitable variant
        // otherwise, as with the other pipe nodes.
        if (stillLocal) {
            return theQPFactory.genExecutableEmpty(subQP, ctr);
        } else {
            return theQPFactory.genSubmitableEmpty(subQP, ctr);
        }
    }

    /**
     * 
     * {@inheritdoc}
     */
    protected final int[] computeColumnsToRetain(Vector outputVector)
            throws LeSelectException {
        int[] theResult = null;

        // With no variables to retain the result stays null rather than becoming an empty array,
        // and the factory receives that null.
        if (variablesToRetain != null) {
            final int nbColumns = variablesToRetain.size();
            theResult = new int[nbColumns];
            for (int indexColumns = 0; indexColumns < nbColumns; indexColumns++) {
                final int indexOfVar = outputVector.indexOf(variablesToRetain
                        .get(indexColumns));
                // A retained variable that the subnode does not output is an internal error,
                // because no column index exists for it.
                if (indexOfVar < 0) {
                    TraceLog.M("[OPT]variablesToRetain contains a variable "
                               + " that is not in output vector [ Variable: "
                               + variablesToRetain.get(indexColumns) + "]");

                    TraceLog.M("from VTR " + variablesToRetain
                               + "is not in output vector " + outputVector
                               + " \n this node is \n" + this);
                    throw NewOptimizerExceptionHelper
                            .internalError("variablesToRetain contains a variable "
                                           + " that is not in output vector ");

                }
                // Column i of the result keeps input column theResult[i]; for example, retaining
                // [b, a] from output [a, b, c] gives {1, 0}.
                theResult[indexColumns] = indexOfVar;
            }
        }
        return theResult;
    }

    public final List getUsedVariables() {
        // An empty node evaluates nothing, so it reports null instead of an empty list; callers
        // must check for null.
        return null;
    }

    public final PlanNode shallowClone() {
        return (EmptyNodeImpl) super.shallowClone();
    }

    protected final String toIndentedString(String prefix) {
        StringBuffer sb = new StringBuffer();

        sb.append(prefix + "(Empty ");
        sb.append(getLocalization());
        sb.append("\n");

        PlanNodeImpl theSubnode = doGetSubnode();

        if (theSubnode != null) {
            sb.append(theSubnode.toIndentedString(prefix + "    "));
        } else
            sb.append(prefix + "    null");
        sb.append("\n");
        sb.append(prefix + "    {" + getVariablesToRetain() + "}");
        sb.append("\n");
        sb.append(prefix + ")");
        return sb.toString();

    }

    protected int[] doCanProduceOrder(PlanVariable[] keys, int[] orders)
            throws LeSelectException {
        // Every requested order is reported as producible unchanged: with no rows, any order holds
        // trivially.
        int[] resOrders = new int[orders.length];
        System.arraycopy(orders, 0, resOrders, 0, resOrders.length);
        return resOrders;
    }

    protected PlanNode doPushOrder(PlanVariable[] keys, int[] orders)
            throws LeSelectException {
        // No sort is needed because there are no rows, so the node returns itself.
        return this;
    }

    /**
     * 
     * @see PlanNode#hasKey(List<PlanVariable>, List<Disjunction>)
     */
    public boolean hasKey(List candidateKey, List filters)
            throws LeSelectException {
        // no key on empty node
        return false;
    }

    /** Construct a PlanNode having aPlanTree as the tree it belongs to. */
    EmptyNodeImpl(PlanTreeImpl aPlanTree) throws LeSelectException {
        super(aPlanTree);
    }

    /** Construct a PlanNode from aParent. */
    EmptyNodeImpl(PlanNodeImpl aParent) throws LeSelectException {
        super(aParent);
    }

    /**
     * @see PlanNode#getColumnInfo(PlanVariable)
     * 
     * NB: There's no way to differentiate an actual cross product from an empty
     * node So we return a column info indicating this node reduces the number
     * of results to 0.
     */
    public ColumnInfo getColumnInfo(PlanVariable variable)
            throws LeSelectException {
        ColumnInfo result = new ColumnInfo();
        // Zero distinct values and zero results on an equality selection tell the cost model that
        // this node reduces the result to nothing.
        result.setNbDistinctValues(0);
        result.setNbResultsOnEqSel(0);
        return result;
    }

    /**
     * @see PlanNode#getUnderlyingConstraints(PlanVariable, List)
     */
    public void getUnderlyingConstraints(PlanVariable var, List result) {
    }

    /**
     * @see PlanNode#removeDuplicates()
     */
    public boolean removeDuplicates() {
        return false;
    }

    /**
     * @see PlanNode#removeDuplicates(List<PlanVariable>)
     */
    public boolean removeDuplicates(List variables) {
        return false;
    }

    public boolean returnsEmptyResult() {
        return true;
    }

    public boolean isDuplicateSensitive() {
        return false;
    }

    public boolean isPSJNode() {
        return false;
    }

    public boolean canPushSelectionUnder() {
        return false;
    }

    public PlanNode pushNullRejectedVars(List nullRejectedVars)
            throws LeSelectException {
        return this;
    }

    public void attachProjA() throws LeSelectException {
        // Projections are annotated with the node's own output variables only; the other three
        // arguments stay null.
        addOrReplaceAnnotation(new ProjectionsAnnotation(null, null, null, getOutputVariables()));
    }

    public void attachStatistics() {
        addOrReplaceAnnotation(new EmptyStatisticsAnnotation(this));
    }

}
