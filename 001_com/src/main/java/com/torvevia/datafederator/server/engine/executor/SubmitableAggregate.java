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
public class SubmitableAggregate extends SubmitableNode {

    /** Node that is the input for this binding. */
    private SubmitableNode plan;

    /** Index of columns on which an aggregate is computed. */
    private int[] columnsIndex;

    /** Aggregate function applied to the columns specified by the indexes. */
    private int[] aggregateFunctions;

    /** Is distinct clause used for all or a column. */
    private boolean[] distinctClauses;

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
     * @param conversionTypes type after conversion for each column (can be null)
     * @param isOrdered indicate whether this instance is the ORDERED variant
     * @throws LeSelectException if arguments are not consistent
     */
    public SubmitableAggregate(int id,
                               QueryPlan inputPlan,
                               int[] columnsIndex,
                               int[] aggregateFunctions,
                               boolean[] distinctClauses,
                               int[] conversionTypes,
                               int[] columnsToRetain,
                               boolean isOrdered,
                               ServerQueryContext queryContext) throws LeSelectException {
        // The input is cast to SubmitableNode here and again for plan, so a QueryPlan of any other
        // kind fails with ClassCastException before any field is set.
        super(id, (SubmitableNode)inputPlan, columnsToRetain, queryContext);
        this.columnsIndex = columnsIndex;
        this.aggregateFunctions = aggregateFunctions;
        this.distinctClauses = distinctClauses;
        this.plan = (SubmitableNode)inputPlan;
        this.isOrdered = isOrdered;

        // compute types of the output
        int[] inputTypes = plan.getOutputTypes();
        // One output type per aggregate function, so columnsIndex must hold at least as many
        // entries as aggregateFunctions. Example: columnsIndex {3, 0} gives output 0 the result
        // type of function 0 on input column 3's type, and output 1 the result type of function 1
        // on input column 0's type.
        int[] types = new int[aggregateFunctions.length];
        for (int i = 0; i < aggregateFunctions.length; i++) {
            types[i] = AggregateFunction.getResultType(aggregateFunctions[i], inputTypes[columnsIndex[i]]);
        }

        // The full type array is passed along with columnsToRetain, so the retained selection is
        // made over aggregate outputs, not over input columns.
        setOutputTypes(types, columnsToRetain);
    }

    @Override
    public WrapperQueryGenerator generateWrapperQuery(WrapperReference wrapperReference, WrapperQueryInfo wqc) throws LeSelectException {
        // The input's generator is built first, and the aggregate is added on top of its query.
        // The projection comes last because retained indexes refer to the aggregate's outputs.
        WrapperQueryGenerator g = plan.generateWrapperQuery(wrapperReference, wqc);
        g = g.addAggregate(columnsIndex, aggregateFunctions, distinctClauses, wqc);
        g = addProjection(g);
        return g;
    }

    /** Appends the optree representation of this node and its input. */
    @Override
    protected void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent, boolean displayId) {
        // With doIndent, the child and each later part start on a new line indented two spaces
        // deeper than this node. Example: indentation 4 gives a newline plus six spaces. Without
        // doIndent, indentStr stays empty and parts are separated by ", ".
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
        // isOrdered only changes the operator name shown here; the dot output below uses "Agg" in
        // both cases.
        if (isOrdered) {
            outBuffer.append(getOptreeName("ordered_agg", displayId));
        } else {
            outBuffer.append(getOptreeName("agg", displayId));
        }
        outBuffer.append("(");
        outBuffer.append(indentStr);
        plan.toIndentedString(outBuffer, newIndentation, doIndent, displayId);

        outBuffer.append(commaStr);
        outBuffer.append("{");
        // Each aggregate prints as name(distinct cN) or name(all cN), where N is the input column
        // index. Example: agg(child, {f(all c3), g(distinct c0)}) before any retained-column list.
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

        // The retained-column list uses the same separator as the child part, so indented output
        // stays aligned.
        appendColumnsToRetain(outBuffer, commaStr);

        outBuffer.append(")");

    }

    @Override
    public int toDotString(StringBuffer sb, int nodeCount) {
        // The label's backslash-n is emitted literally, and DOT reads it as a line break between
        // "Agg" and the aggregate list.
        sb.append(nodeCount + " [label=\"Agg\\n");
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

        // The child is numbered nodeCount + 1 and draws its own subtree first. Its return value is
        // passed up unchanged, and the edge from this node to the child is added afterwards.
        int afterChild = plan.toDotString(sb, (nodeCount + 1));
        sb.append(nodeCount + " -> " + (nodeCount + 1) + ";\n");
        return afterChild;
    }

    /**
     * Computes output sizes for this binding.
     */
    @Override
    public int[] getOutputSizes() throws LeSelectException {
        // A non-null cached array is returned as is, so later changes to the input are not
        // reflected once sizes have been computed.
        if (outputSizes != null) {
            return outputSizes;
        }

        if (plan == null) {
            throw new LeSelectInternalException("Internal error: input plans not set");
        }

        // Sizes are first computed for every aggregate output, indexed like columnsIndex, and only
        // then narrowed to the retained columns.
        outputSizes = new int[columnsIndex.length];
        int[] inputSizes = plan.getOutputSizes();
        int[] inputScales = plan.getOutputScales();

        for (int i = 0; i < columnsIndex.length; i++) {
            // The result size can depend on the input column's type, size and scale. All three are
            // looked up through columnsIndex[i], not through i.
            outputSizes[i] = AggregateFunction.getResultSize(aggregateFunctions[i], plan.getOutputType(columnsIndex[i]), inputSizes[columnsIndex[i]], inputScales[columnsIndex[i]]);
        }

        outputSizes = Node.retainColumns(outputSizes, getColumnsToRetain());

        // Logging is guarded so the trace call runs only when tracing would record it.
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

        // This needs the input's sizes as well as its scales, since getResultScale takes both for
        // the referenced input column.
        outputScales = new int[columnsIndex.length];
        int[] inputSizes = plan.getOutputSizes();
        int[] inputScales = plan.getOutputScales();

        for (int i = 0; i < columnsIndex.length; i++) {
            outputScales[i] = AggregateFunction.getResultScale(aggregateFunctions[i], plan.getOutputType(columnsIndex[i]), inputSizes[columnsIndex[i]], inputScales[columnsIndex[i]]);
        }

        // The cached array holds only retained columns, matching the narrowed output types logged
        // below.
        outputScales = Node.retainColumns(outputScales, getColumnsToRetain());

        if (TraceLog.S.wouldTrace()) {
            logScale(this.getClass().getName(), getOutputTypes(), outputScales);
        }
        return outputScales;
    }
}
