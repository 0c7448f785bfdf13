package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.aggregates.AggregateFunctionFactory;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.server.util.collate.CollationFactory;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;

/**
 *  Group-by aggregation over an input ordered on the group by columns.
 */
public class OrderedGroupByAggregate extends ExecutableNode {

    /**
     * Input column of each aggregate. It runs parallel to aggregateFunctions, distinctClauses and
     * aggregateCollations.
     */
    private int[] columnsIndex = null;

    /** Collations of aggregates to perform. */
    private Collation[] aggregateCollations = null;

    /** Columns used by the "all aggregates"*/
    private int[] simpleIndexes = null;
    /** Columns used by the distinct aggregates*/
    private int[] distinctIndexes = null;

    /** Collations of the columns used as "DISTINCT" */
    private Collation[] distinctCollations = null;

    /** Columns used by group by clause */
    private int[] groupByIndices = null;

    /** Collations used in the group by clause,
     * thus parallel to groupByIndices elements. */
    private Collation[] groupByCollations = null;

    /** the identitifers (0,1,2,etc) of groupBy attributes */
    private int[] identityIndeces = null;

    /** types of groupy by attributes  */
    private int[] grouppingAttributesTypes = null;

    /**
     * Group-by key copies followed by the aggregate result holders. The aggregate slots are the
     * holders owned by the aggregates, so finalStep() writes straight into the output.
     */
    private ValueHolder[] outputVariables = null;

    /** one variable to hold the value of the distinct column (declared as distinct(...) )*/
    private ValueHolder distinctVariable = null;

    /** the sequence of aggregate functions on the columns with ALL selection: sum(all ...),
     * count(...), avg(...), etc.*/
    private ExecutableAggregate[] sAggregates = null;

    /** the sequence of aggregate functions on the columns with DISTINCT selection: sum(distinct ...), etc.*/
    private ExecutableAggregate[][] dAggregates = null;

    /**
     * The single child. Open, close and cancel are passed on to it.
     */
    private ExecutableNode inputPlanNode = null;

    // states of next()
    private final static int STATE_INIT = 0;
    private final static int STATE_NEXT = 1;
    private final static int STATE_END = 4;

    /**
     * Moves from STATE_INIT to STATE_NEXT when the first input row is read, and to STATE_END once
     * the input is exhausted. Opening or closing sets it back to STATE_INIT.
     */
    private int state = STATE_INIT;

    /**
     * One of {@link AggregateFunction} values.
     */
    private int[] aggregateFunctions = null;
    /** True if the column is with DISTINCT selection. */
    private boolean[] distinctClauses = null;

    /** Constructor */
    public OrderedGroupByAggregate(
            int id,
            final QueryPlan inputPlan,
            int[] aColumnIndex,
            int[] aAggregateFunctions,
            boolean[] aDistinctClause,
            Collation[] aAggregateCollations,
            int[] aGroupByIndices,
            Collation[] aGroupByCollations,
            final int[] aOutputTypes,
            final int[] aColumnsToRetain,
            ServerQueryContext aServerQueryContext)
        throws LeSelectException {

        super(id, aServerQueryContext);
        columnsIndex = aColumnIndex;
        aggregateCollations = aAggregateCollations;
        groupByIndices = aGroupByIndices;
        groupByCollations = aGroupByCollations;
        aggregateFunctions = aAggregateFunctions;
        distinctClauses = aDistinctClause;

        inputPlanNode = (ExecutableNode) inputPlan;

        // Must precede the loops below, which read inputVariables to type the key copies and to
        // bind the aggregates.
        setInputVariables(inputPlanNode);

        // now, create output variables for group by attributes
        outputVariables =
            new ValueHolder[groupByIndices.length + columnsIndex.length];

        identityIndeces = new int[groupByIndices.length];
        grouppingAttributesTypes = new int[groupByIndices.length];
        // copy the output variables for group by attributes
        for (int i = 0; i < groupByIndices.length; i++) {
            outputVariables[i] =
                ValueHolder.createValueHolder(
                        inputVariables[groupByIndices[i]].getType());
            // create the identifiers of group by attributes
            // so that we can use compare function to comapre groupby attributes
            identityIndeces[i] = i;
            // type of group by attribute
            grouppingAttributesTypes[i] = outputVariables[i].getType();
        }

        // "simple" aggregates (the ones with "ALL distribution")
        ArrayList simpleAggregates = new ArrayList();
        // "Diffrent" aggregates
        //   the distinct columns
        ArrayList dIndexesArray = new ArrayList();
        //   the distinct collations, parallel with the list above.
        ArrayList dCollationsArray = new ArrayList();
        //   the "different" aggregate functions
        ArrayList distinctAggregates = new ArrayList();

        // create the aggregation functions
        ExecutableAggregate agg = null;
        for (int i = 0; i < columnsIndex.length; i++) {
            agg = AggregateFunctionFactory.createAggregateFunction(
                    aggregateFunctions[i],
                    inputVariables[columnsIndex[i]],
                    aggregateCollations[i]);

            // store a link towards output variable
            outputVariables[i + groupByIndices.length] = agg.getValueHolder();

            if (aDistinctClause[i]) {
                // new distinct column ?
                Integer inputIndex = new Integer(columnsIndex[i]);
                Collation inputCollation = aggregateCollations[i];
                ArrayList aggIndexes = null;

                // new column ?
                int indexOfIndex = dIndexesArray.indexOf(inputIndex);
                if (indexOfIndex < 0) {
                    // yes, register this new column, with its collation.
                    dIndexesArray.add(inputIndex);
                    dCollationsArray.add(inputCollation);
                    // this is the ordered list of the aggregates on the columns
                    aggIndexes = new ArrayList();
                    distinctAggregates.add(aggIndexes);
                } else {
                    // no: get existing distinct aggregates for this column
                    aggIndexes = (ArrayList) distinctAggregates.get(indexOfIndex);
                }
                // register this aggregate on input column
                aggIndexes.add(agg);
            } else {
                // a "simple" aggregation function
                simpleAggregates.add(agg);
            }
        }
        // store simple aggregates in array
        sAggregates =
            (ExecutableAggregate[])
                simpleAggregates.toArray(
                    new ExecutableAggregate[simpleAggregates.size()]);
        // input columns for simple aggregates
        simpleIndexes = new int[simpleAggregates.size()];
        // simpleIndexes is filled in the same order as sAggregates, so entry k is the input column
        // of sAggregates[k].
        for (int i = 0, jS = 0; i < columnsIndex.length; i++) {
            if (aDistinctClause[i] == false) {
                simpleIndexes[jS++] = columnsIndex[i];
            }
        }

        // continue with distinct stuff ...
        distinctIndexes = new int[dIndexesArray.size()];
        distinctCollations = new Collation[distinctIndexes.length];
        dAggregates =
            new ExecutableAggregate[distinctIndexes.length][];
        // Only one distinct column is allowed, because nextGroup() tracks a single previous value
        // in distinctVariable and always reads index 0. Several distinct aggregates on that same
        // column are accepted.
        if (distinctIndexes.length > 1) {
            throw new LeSelectInternalException(
                "Internal exception: This algorithm accepts at most one "
                    + "column used for distinct semantics");
        }
        for (int i = 0; i < distinctIndexes.length; i++) {
            distinctIndexes[i] = ((Integer) dIndexesArray.get(i)).intValue();
            distinctCollations[i] = (Collation) dCollationsArray.get(i);
            ArrayList aggIndexes = (ArrayList) distinctAggregates.get(i);
            dAggregates[i] =
                (ExecutableAggregate[])
                    aggIndexes.toArray(
                        new ExecutableAggregate[aggIndexes.size()]);
            // Runs at most once, because of the check above. It is typed from the distinct input
            // column so the value can be compared with later rows.
            distinctVariable = ValueHolder.createValueHolder(
                    inputVariables[distinctIndexes[0]].getType());
        }

        // dispose all temp data structures - GC will do all
        simpleAggregates = null;
        dIndexesArray = null;
        dCollationsArray = null;
        distinctAggregates = null;

        // set global column types
        setOutputVariables(outputVariables, aColumnsToRetain);
    }

    @Override
    public void openInternal() throws LeSelectException {
        // Resets the state so that a reopened node reads the first row again.
        inputPlanNode.open();
        state = STATE_INIT;
    }

    @Override
    public boolean nextInternal() throws LeSelectException {
        // The first next() on the input is done here, before any group is built. nextGroup()
        // expects a current row to already be loaded. An empty input returns false while still in
        // STATE_INIT, without closing.
        if (state == STATE_INIT) {
            if (!inputPlanNode.next()) {
                return false;
            }
            init();
        }
        // Any state other than STATE_NEXT is STATE_END, so the node closes itself and reports no
        // more rows.
        if (state == STATE_NEXT) {
            nextGroup();
            return true;
        } else {
            close();
            return false;
        }
    }

    /**
     * Don't do anything for now. state is STATE_NEXT
     *
     * @throws LeSelectException
     */
    private void init() throws LeSelectException {
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("init done, begin on the fly algorithm");
        }

        // init() is over!
        state = STATE_NEXT;
    }

    /**
     * Process all next tuples that belong to the same group.
     *
     * @throws LeSelectException
     */
    public void nextGroup() throws LeSelectException {
        boolean hasMoreTuples = false;


       // init output variable data

        // transfer group by data
        for (int i = 0; i < groupByIndices.length; i++) {
            outputVariables[i].setFrom(inputVariables[groupByIndices[i]]);
        }

        // init first row aggregates
        // init distinct variable
        if (distinctVariable != null) {
            distinctVariable.setFrom(inputVariables[distinctIndexes[0]]);
            for (int i = 0; i < dAggregates[0].length; i++) {
                // initialize
                dAggregates[0][i].init();
                // aggregate first row
                dAggregates[0][i].increment();
            }
        }
        // Aggregates are reinitialized for each group, since the same instances are reused across
        // groups.
        for (int i = 0; i < sAggregates.length; i++) {
            // init
            sAggregates[i].init();
            // first row aggregate is done when we move to the next()
        }

        // walk through the input,
        // the "do ... while" handles the case when next() was called for
        // compaison and it returned "true" and thus we must restart
        // processing
        do {
            // compare with output data: do groupy by attributes belong to the
            // same group ?
            if (ValueHolder.compare(
                    inputVariables,
                    groupByIndices,
                    outputVariables,
                    identityIndeces,
                    grouppingAttributesTypes,
                    groupByCollations) != 0) {
                // done, new group
                hasMoreTuples=true;
                // Leaves the input positioned on the first row of the next group, and no further
                // next() is called. The following nextGroup() call takes its keys from this row,
                // so it is counted exactly once.
                break;
            }

            // do stuff: aggregation
            for (int i = 0; i < sAggregates.length; i++) {
                sAggregates[i].increment();
            }
            // A distinct aggregate is incremented only when the distinct value changes from the
            // previous row. Within a group the input must therefore also be ordered on the
            // distinct column, or repeated values that are not adjacent are counted again. For
            // example, the values a, a, b, a give three increments.
            if ((distinctVariable != null)
                    && (ValueHolder.compareValueHolders(
                            distinctVariable,
                            inputVariables[distinctIndexes[0]],
                            distinctVariable.getType(),
                            distinctCollations[0])
                        != 0)) {
                distinctVariable.setFrom(inputVariables[distinctIndexes[0]]);
                for (int i = 0; i < dAggregates[0].length; i++) {
                    // aggregate one more row for new distinct value
                    dAggregates[0][i].increment();
                }
            }
        } while (inputPlanNode.next());

        // finalize aggreagates
        for (int i = 0; i < sAggregates.length; i++) {
            sAggregates[i].finalStep();
        }
        if (distinctVariable != null) {
            for (int i = 0; i < dAggregates[0].length; i++) {
                dAggregates[0][i].finalStep();
            }
        }

        // The loop ended because the input ran out rather than on a key change. The group just
        // finished is still returned, and the next call to nextInternal() closes the node and
        // returns false.
        if (!hasMoreTuples) {
            state = STATE_END;
        }
    }

    private void reset() {
        state = STATE_INIT;
    }

    @Override
    public void closeInternal() {
        inputPlanNode.close();
        reset();
    }

    /** @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#cancelInternal() */
    @Override
    public void cancelInternal() {
        inputPlanNode.cancel();
    }

    @Override
    public int[] getOutputSizes() throws LeSelectException {

        // Computed once and cached. Each aggregate size is derived from its function and the input
        // column's type, size and scale, and the result is then reduced to the retained columns.
        if (outputSizes != null) {
            return outputSizes;
        }
        if (inputPlanNode == null) {
            throw new LeSelectInternalException(
                "Internal error: input plans not set");
        }

        // Built with the full column layout, keys then aggregates, before retainColumns selects
        // the columns actually kept.
        outputSizes = new int[groupByIndices.length + columnsIndex.length];
        int[] inputSizes = inputPlanNode.getOutputSizes();
        int[] inputScales = inputPlanNode.getOutputScales();

        // retrieve sizes of grouped by inputs
        for (int i = 0; i < groupByIndices.length; i++) {
            outputSizes[i] = inputSizes[groupByIndices[i]];
        }

        // retrieve agregates result sizes
        for (int i = 0; i < columnsIndex.length; i++) {
            outputSizes[i + groupByIndices.length] =
                AggregateFunction.getResultSize(
                    aggregateFunctions[i],
                    inputPlanNode.getOutputType(columnsIndex[i]),
                    inputSizes[columnsIndex[i]],
                    inputScales[columnsIndex[i]]);
        }

        // keep only the retained columns
        outputSizes = Node.retainColumns(outputSizes, getColumnsToRetain());

        if (TraceLog.S.wouldTrace()) {
            logSize(getClass().getName(), getOutputTypes(), outputSizes);
        }

        return outputSizes;
    }

    @Override
    public int[] getOutputScales() throws LeSelectException {

        // Cached in the same way as getOutputSizes(), using the same column layout and the same
        // retained-column filtering.
        if (outputScales != null) {
            return outputScales;
        }
        if (inputPlanNode == null) {
            throw new LeSelectInternalException(
                "Internal error: input plans not set");
        }

        outputScales = new int[groupByIndices.length + columnsIndex.length];
        int[] inputSizes = inputPlanNode.getOutputSizes();
        int[] inputScales = inputPlanNode.getOutputScales();

        // retrieve scales of grouped by inputs
        for (int i = 0; i < groupByIndices.length; i++) {
            outputScales[i] = inputScales[groupByIndices[i]];
        }

        // retrieve agregates result scales
        for (int i = 0; i < columnsIndex.length; i++) {
            outputScales[i + groupByIndices.length] =
                AggregateFunction.getResultScale(
                    aggregateFunctions[i],
                    inputPlanNode.getOutputType(columnsIndex[i]),
                    inputSizes[columnsIndex[i]],
                    inputScales[columnsIndex[i]]);
        }

        // keep only the retained columns
        outputScales = Node.retainColumns(outputScales, getColumnsToRetain());

        if (TraceLog.S.wouldTrace()) {
            logScale(getClass().getName(), getOutputTypes(), outputScales);
        }

        return outputScales;
    }

    @Override
    protected void toIndentedString(StringBuffer outBuffer, int indentation,
    boolean doIndent, boolean displayId) {
        int indexSpaces;
        int newIndentation = indentation + 2;
        StringBuffer indentStr = new StringBuffer();
        if (doIndent) {
            indentStr.append("\n");
            for (indexSpaces = newIndentation; indexSpaces > 0; --indexSpaces) {
                indentStr.append(" ");
            }
        }
        String commaStr;
        if (doIndent) {
            commaStr = "," + indentStr.toString();
        } else {
            commaStr = ", ";
        }
        outBuffer.append(getOptreeName("ordered_agg_groupby", displayId));
        outBuffer.append("(");
        // output input plan
        outBuffer.append(indentStr);
        inputPlanNode.toIndentedString(
            outBuffer,
            newIndentation,
            doIndent,
            displayId);

        // output group by columns
        // e.g. {myCol}
        outBuffer.append(commaStr);
        outBuffer.append("{");
        for (int i = 0; i < groupByIndices.length; ++i) {
            if (i > 0) {
                outBuffer.append(", ");
            }
            // Columns are printed by input index, as in "c3", followed by the collation parameter
            // if there is one.
            outBuffer.append("c" + groupByIndices[i]);
            CollationFactory.printCollationParameter(outBuffer, groupByCollations[i]);
        }
        outBuffer.append("}, ");

        // e.g. {sum( all myCol), count(distinct {}}
        outBuffer.append("{");
        for (int i = 0; i < columnsIndex.length; ++i) {
            if (i > 0) {
                outBuffer.append(", ");
            }

            outBuffer.append(AggregateFunction.getName(aggregateFunctions[i]));
            outBuffer.append("(");
            if (distinctClauses[i]) {
                outBuffer.append("distinct ");
            } else {
                outBuffer.append("all ");
            }
            outBuffer.append("c" + columnsIndex[i]);
            outBuffer.append(")");
            // always append collation parameter in tree
            CollationFactory.printCollationParameter(outBuffer, aggregateCollations[i]);
        }
        outBuffer.append("}");

        appendColumnsToRetain(outBuffer, commaStr);

        outBuffer.append(")");
    }

    @Override
    public int toDotString(StringBuffer sb, int nodeCount) {
        sb.append(nodeCount + " [label=\"AggGroupBy\\n");

        // group by attributes
        sb.append("{");
        for (int i = 0; i < groupByIndices.length; ++i) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append("c" + groupByIndices[i]);
        }
        sb.append("}, ");

        // e.g. {sum( all myCol), count(distinct {}}
        sb.append("{");
        for (int i = 0; i < columnsIndex.length; ++i) {
            if (i > 0) {
                sb.append(", ");
            }

            sb.append(AggregateFunction.getName(aggregateFunctions[i]));
            sb.append("(");
            if (distinctClauses[i]) {
                sb.append("distinct ");
            } else {
                sb.append("all ");
            }
            sb.append("c" + columnsIndex[i]);
            sb.append(")");
        }
        sb.append("}");

        // dot attributes
        sb.append("\",  ");
        sb.append("shape=box, style=filled,  peripheries=2,  color=gray,  "
            + "fontcolor=black, fontname=Arial];\n");

        // The child is numbered nodeCount + 1. The value returned is the child's result, so a
        // caller continues numbering after the whole subtree.
        int afterChild = inputPlanNode.toDotString(sb, nodeCount + 1);
        sb.append(nodeCount + " -> " + (nodeCount + 1) + ";\n");

       return afterChild;
    }

    @Override
    protected boolean doesConsumeMemory() {
        // depends only on the input plan
        return inputPlanNode.doesConsumeMemory();
    }

    @Override
    public int getNodeType() {
        return NodeType.ORDERED_GROUPBY_AGGREGATE;
    }
}
