package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.sap.tracelog.TraceLog;

/**
 * Node representing an aggregate. Binding operation.
 */
public class SubmitableAggregateGroupBy extends SubmitableNode {

    /** Node that is the input for this binding. */
    private SubmitableNode plan;

    /** Index of columns on which an aggregate is computed. */
    private int[] columnsIndex;

    /** Aggregate function applied to the columns specified by the indexes. */
    private int[] aggregateFunctions;

    /** Is distinct clause used for all or a column. */
    private boolean[] distinctClauses;

    /** Columns on which a group by will be computed */
    protected int[] groupByIndices;

    /** Used for ORDERED variant */
    private boolean isOrdered = false;

    /**
     * Constructor specifying an aggregate.
     * 
     * @param id plan id
     * @param inputPlan plan for the input to this binding
     * @param columnsIndex index of columns on which an aggregate is computed
     * @param aggregateFunctions aggregate functions applied on the columns
     * @param distinctClauses "distinct" clause usage for columns
     * @param groupByIndices columns on which the group by clause will be computed
     * @param conversionTypes type after conversion for each column (can be null)
     * @param isOrdered indicate whether this instance is the ORDERED variant
     * @throws LeSelectException if arguments are not consistent
     */
    public SubmitableAggregateGroupBy(int id,
                                      QueryPlan inputPlan,
                                      int[] columnsIndex,
                                      int[] aggregateFunctions,
                                      boolean[] distinctClauses,
                                      int[] groupByIndices,
                                      int[] conversionTypes,
                                      int[] columnsToRetain,
                                      boolean isOrdered,
                                      ServerQueryContext queryContext) throws LeSelectException {
        // The input plan must be a SubmitableNode; a failing cast throws before any field is set.
        super(id, (SubmitableNode)inputPlan, columnsToRetain, queryContext);
        this.columnsIndex = columnsIndex;
        this.aggregateFunctions = aggregateFunctions;
        this.distinctClauses = distinctClauses;
        this.groupByIndices = groupByIndices;
        this.plan = (SubmitableNode)inputPlan;
        this.isOrdered = isOrdered;

        // compute types of the output
        int[] inputTypes = plan.getOutputTypes();
        // Output layout: the group-by columns come first, then one column per aggregate. For
        // example, 2 group-by columns and 3 aggregates give 5 types, with the aggregates at
        // positions 2 to 4.
        int[] types = new int[this.groupByIndices.length + columnsIndex.length];

        for (int i = 0; i < this.groupByIndices.length; i++) {
            // Group-by columns keep their input type unchanged.
            types[i] = inputTypes[this.groupByIndices[i]];
        }

        for (int i = 0; i < aggregateFunctions.length; i++) {
            // Aggregate result types are offset by the number of group-by columns so they follow
            // them.
            types[this.groupByIndices.length + i] = AggregateFunction.getResultType(aggregateFunctions[i], inputTypes[columnsIndex[i]]);
        }

        // The retained indexes refer to the combined group-by-plus-aggregate layout.
        setOutputTypes(types, columnsToRetain);
    }

    /**
     * Computes output sizes for this binding.
     */
    @Override
    public int[] getOutputSizes() throws LeSelectException {
        // The cached sizes are returned as they are; setInputNodes does not clear this cache.
        if (outputSizes != null) {
            return outputSizes;
        }

        if (plan == null) {
            throw new LeSelectInternalException("Internal error: input plans not set");
        }

        // Sizing and order must match the constructor's type layout, or the sizes would be paired
        // with the wrong types.
        outputSizes = new int[this.groupByIndices.length + columnsIndex.length];
        int[] inputSizes = plan.getOutputSizes();
        int[] inputScales = plan.getOutputScales();

        for (int i = 0; i < this.groupByIndices.length; i++) {
            // Group-by columns keep their input size.
            outputSizes[i] = inputSizes[this.groupByIndices[i]];
        }

        for (int i = 0; i < columnsIndex.length; i++) {
            // Aggregate sizes are written after the group-by block, at offset
            // groupByIndices.length.
            outputSizes[i + this.groupByIndices.length] = AggregateFunction.getResultSize(aggregateFunctions[i], plan.getOutputType(columnsIndex[i]), inputSizes[columnsIndex[i]], inputScales[columnsIndex[i]]);
        }

        // The projection is applied last, on the full layout, and the projected array replaces the
        // cache.
        outputSizes = Node.retainColumns(outputSizes, getColumnsToRetain());

        if (TraceLog.S.wouldTrace()) {
            logSize(this.getClass().getName(), getOutputTypes(), outputSizes);
        }

        return outputSizes;
    }

    /**
     * Computes output scales for this binding.
     */
    @Override
    public int[] getOutputScales() throws LeSelectException {
        if (outputScales != null) {
            return outputScales;
        }

        if (plan == null) {
            throw new LeSelectInternalException("Internal error: input plans not set");
        }

        // Scales follow the same layout as the sizes: group-by scales are copied through, then
        // aggregate scales are computed.
        outputScales = new int[this.groupByIndices.length + columnsIndex.length];
        int[] inputSizes = plan.getOutputSizes();
        int[] inputScales = plan.getOutputScales();
        for (int i = 0; i < this.groupByIndices.length; i++) {
            outputScales[i] = inputScales[this.groupByIndices[i]];
        }

        for (int i = 0; i < columnsIndex.length; i++) {
            outputScales[i + this.groupByIndices.length] = AggregateFunction.getResultScale(aggregateFunctions[i], plan.getOutputType(columnsIndex[i]), inputSizes[columnsIndex[i]], inputScales[columnsIndex[i]]);
        }

        outputScales = Node.retainColumns(outputScales, getColumnsToRetain());

        if (TraceLog.S.wouldTrace()) {
            logScale(this.getClass().getName(), getOutputTypes(), outputScales);
        }

        return outputScales;
    }

    @Override
    public void setInputNodes(Node[] children) {
        // The inherited child list is updated first, then the local reference used by every other
        // method is kept in step.
        super.setInputNodes(children);

        // An empty array leaves the previous input in place instead of clearing it.
        if (children.length > 0) {
            this.plan = (SubmitableNode)children[0];
        }
    }

    /**
     * Return the columns on which the group by clause will be computed
     * @return An array of column indices for group by columns
     */
    public int[] getGroupByColumns() {
        // This returns the internal array itself, so changes made by the caller affect this node.
        return groupByIndices;
    }

    @Override
    public WrapperQueryGenerator generateWrapperQuery(WrapperReference wrapperReference, WrapperQueryInfo wqc) throws LeSelectException {
        WrapperQueryGenerator g = plan.generateWrapperQuery(wrapperReference, wqc);
        // Unlike the plain aggregate, this passes the group-by indexes and the query context to
        // the generator.
        g = g.addAggregate(columnsIndex, aggregateFunctions, distinctClauses, groupByIndices, wqc, this.queryContext);
        g = addProjection(g);
        return g;
    }

    /** Appends the optree representation of this node and its input. */
    @Override
    protected void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent, boolean displayId) {
        int newIndentation = indentation + 2;
        StringBuffer indentStr = new StringBuffer();
        if (doIndent) {
            indentStr.append("\n");
            for (int indexSpaces = newIndentation; indexSpaces > 0; indexSpaces--) {
                indentStr.append(" ");
            }
        }
        String commaStr;
        if (doIndent) {
            commaStr = "," + indentStr.toString();
        } else {
            commaStr = ", ";
        }
        if (isOrdered) {
            outBuffer.append(getOptreeName("ordered_agg_groupby", displayId));
        } else {
            outBuffer.append(getOptreeName("agg_groupby", displayId));
        }
        outBuffer.append("(");
        outBuffer.append(indentStr);
        plan.toIndentedString(outBuffer, newIndentation, doIndent, displayId);
        outBuffer.append(commaStr);
        outBuffer.append("{");
        for (int i = 0; i < groupByIndices.length; i++) {
            if (i > 0) {
                outBuffer.append(", ");
            }
            outBuffer.append("c" + this.groupByIndices[i]);
        }
        // The group-by list is printed before the aggregate list, in the same order as the output
        // columns.
        outBuffer.append("}, ");
        outBuffer.append("{");
        for (int i = 0; i < columnsIndex.length; i++) {
            if (i > 0) {
                outBuffer.append(", ");
            }
            outBuffer.append(AggregateFunction.getName(aggregateFunctions[i]));
            outBuffer.append("(");
            if (this.distinctClauses[i]) {
                outBuffer.append("distinct ");
            } else {
                outBuffer.append("all ");
            }
            outBuffer.append("c" + columnsIndex[i]);
            outBuffer.append(")");
        }
        outBuffer.append("}");

        appendColumnsToRetain(outBuffer, commaStr);

        outBuffer.append(")");
    }

    @Override
    public int toDotString(StringBuffer sb, int nodeCount) {
        // The label does not show ORDERED or the retained columns; the child is numbered nodeCount
        // + 1.
        sb.append(nodeCount + " [label=\"AggGroupBy\\n");
        sb.append("{");
        for (int i = 0; i < groupByIndices.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append("c" + this.groupByIndices[i]);
        }
        sb.append("}, ");
        sb.append("{");
        for (int i = 0; i < columnsIndex.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(AggregateFunction.getName(aggregateFunctions[i]));
            sb.append("(");
            if (this.distinctClauses[i]) {
                sb.append("distinct ");
            } else {
                sb.append("all ");
            }
            sb.append("c" + columnsIndex[i]);
            sb.append(")");
        }
        sb.append("}");
        sb.append("\"");
        sb.append(",  shape=box,");
        sb.append(" style=filled,");
        sb.append("  peripheries=2,");
        sb.append("  color=gray,");
        sb.append("  fontcolor=black,");
        sb.append(" fontname=Arial");
        sb.append("];\n");

        int afterChild = plan.toDotString(sb, (nodeCount + 1));
        sb.append(nodeCount + " -> " + (nodeCount + 1) + ";\n");
        return afterChild;
    }

}
