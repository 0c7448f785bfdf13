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
 * Class corresponding to an "Ordered Aggregate" Algebra operator.<br>
 *
 */
public class OrderedAggregate extends ExecutableNode {
    private static final int STATE_INIT = 0; // wait for the first 'open' call
    private static final int STATE_SINGLE_TUPLE = 1; // NO group by has been specified : will be used to provide the unique generated tuple
    private static final int STATE_END = 2; // wait for a 'close'

    // current state of aggregation
    private int state = STATE_INIT;

    // output data
    private ValueHolder[] variables = null; // contains next operator input data
    private ExecutableAggregate[] sAggregates = null; // simple aggregates
    private int[] distinctIndexes = null;
    private Collation[] distinctCollations = null;
    private ExecutableAggregate[][] dAggregates = null; // distinct aggregates

    // plan description
    ExecutableNode inputPlanNode = null;
    private ValueHolder distinctVariable = null;
    private int[] columnsIndex = null; // Used for toString()
    private Collation[] aggregateCollations = null;

    // used for serialisation, transmission and exec
    private int[] aggregateFunctions = null;
    private boolean[] distinctClauses = null;

    /**
     * Constructor
     * @param inputPlan
     *            node providing our input data (sorted on the aggregates)
     * @param columnsIndex
     *            input column indexes involved in the aggregation
     * @param aggregateFunctions
     *            aggregate identifiers
     * @param distinctClauses
     *            are aggregates using distinct ?
     * @param conversionTypes
     *            may specify some expected input conversions
     * @param columnsToRetain
     *            eventually overloads default output columns set
     * @param queryContext
     *            query context information (cancellation support)
     * @throws LeSelectException
     *             when type/storage errors are encountered
     */
    public OrderedAggregate(int id, final QueryPlan inputPlan, final int[] columnsIndex, final int[] aggregateFunctions,
            final boolean[] distinctClauses, final int[] conversionTypes, Collation[] aggregateCollations,
            final int[] columnsToRetain, ServerQueryContext queryContext) throws LeSelectException {
        super(id, queryContext);

        // keep old data for toString()
        this.columnsIndex = columnsIndex;
        this.aggregateCollations = aggregateCollations;

        // transmission data
        this.aggregateFunctions = aggregateFunctions;
        this.distinctClauses = distinctClauses;

        // cast child plan in an executable node
        inputPlanNode = (ExecutableNode) inputPlan;

        // Register ourself as his father and retrieve
        // references to his output ValueHolders
        setInputVariables(inputPlanNode);

        this.variables = new ValueHolder[columnsIndex.length];
        ArrayList simpleAggregates = new ArrayList();
        ArrayList dIndexesArray = new ArrayList();
        ArrayList dCollationsArray = new ArrayList();
        ArrayList distinctAggregates = new ArrayList();
        ExecutableAggregate agg = null;

        // create aggregates
        for (int i = 0; i < columnsIndex.length; i++) {
            agg = AggregateFunctionFactory.createAggregateFunction(aggregateFunctions[i], inputVariables[columnsIndex[i]],
                    aggregateCollations[i]);
            variables[i] = agg.getValueHolder();

            if (distinctClauses[i]) {
                Integer inputIndex = new Integer(columnsIndex[i]);
                Collation inputCollation = aggregateCollations[i];

                ArrayList aggIndexes = null;

                // Distinct aggregates are grouped by input column index. Collation does not take
                // part in the match, so the first collation seen for a column is the one used.
                int indexOfIndex = dIndexesArray.indexOf(inputIndex);

                if (indexOfIndex < 0) {
                    dIndexesArray.add(inputIndex);
                    dCollationsArray.add(inputCollation);

                    aggIndexes = new ArrayList();
                    distinctAggregates.add(aggIndexes);
                } else {
                    aggIndexes = (ArrayList) distinctAggregates.get(indexOfIndex);
                }

                aggIndexes.add(agg);
            } else {
                simpleAggregates.add(agg);
            }
        }

        this.sAggregates = (ExecutableAggregate[]) simpleAggregates
                .toArray(new ExecutableAggregate[simpleAggregates.size()]);
        this.distinctIndexes = new int[dIndexesArray.size()];
        this.distinctCollations = new Collation[this.distinctIndexes.length];
        this.dAggregates = new ExecutableAggregate[this.distinctIndexes.length][];

        // computeAggregates tracks one distinct column only, through index 0. Two distinct
        // aggregates on the same column share one group, so they are still allowed.
        if (this.distinctIndexes.length > 1) {
            throw new LeSelectInternalException("This algorithm does not support more than one distinct aggregate!");
        }

        for (int i = 0; i < this.distinctIndexes.length; i++) {
            distinctIndexes[i] = ((Integer) dIndexesArray.get(i)).intValue();
            distinctCollations[i] = (Collation) dCollationsArray.get(i);

            ArrayList aggIndexes = (ArrayList) distinctAggregates.get(i);
            dAggregates[i] = (ExecutableAggregate[]) aggIndexes.toArray(new ExecutableAggregate[aggIndexes
                    .size()]);

            // A separate holder keeps the previous distinct value, because the input holder is
            // overwritten on each next().
            this.distinctVariable = ValueHolder.createValueHolder(inputVariables[distinctIndexes[i]].getType());
        }
        simpleAggregates = null;
        dIndexesArray = null;
        dCollationsArray = null;
        distinctAggregates = null;

        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("simpleAggLength: " + this.sAggregates.length);
            TraceLog.S("distinctAggLength: " + this.dAggregates.length);
        }

        // set this node ouput variables
        setOutputVariables(this.variables, columnsToRetain);
    }

    public void openInternal() throws LeSelectException {
        inputPlanNode.open();
        state = STATE_INIT;
    }

    /**
     * Returns the next tuple.
     *
     * If at least one tuple has been found in input, only one tuple will be generated : in opposition to 'group by' algo, this aggregates does not
     * return an unknown number of tuples.
     *
     * NOTE: aggregation always succeeds : returning <code>true</code> even when no tuple has been read in input !
     *
     * @return true if we found the next tuple.
     * @throws LeSelectException
     *             if an error occured during processing
     */
    public boolean nextInternal() throws LeSelectException {
        // Empty input still yields one tuple, from the aggregates in their initial state, as SQL
        // does for an aggregate without GROUP BY.
        if (state == STATE_INIT) {
            // read input and allow aggregation even if no data is in input
            if (inputPlanNode.next()) {
                computeAggregates();
            }
            else {
                // consider this as a no GROUP BY case : return a single generated tuple
                state = STATE_SINGLE_TUPLE;
            }
        }

        if (state == STATE_SINGLE_TUPLE) {
            // we're generating a single tuple : let's finish...
            state = STATE_END;

            return true; // NOTE: we will read ONE tuple...
        }

        if (state == STATE_END) {
            return false; // all tuples returned
        }

        // This line is only reached if state holds a value outside the three states.
        return false;
    }

    private void computeAggregates() throws LeSelectException {
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("begin to compute simple aggregates");
        }

        // The distinct handling indexes distinctIndexes[0], so it only runs when at least one
        // distinct aggregate exists.
        boolean hasDistinct = distinctIndexes.length > 0;
        if (hasDistinct) {
            distinctVariable.setFrom(inputVariables[distinctIndexes[0]]);
        }

        // The first row always counts as a new distinct value, so each distinct aggregate is reset
        // and then incremented once.
        for (int i = 0; hasDistinct && i < dAggregates[0].length; i++) {
            dAggregates[0][i].init();
            dAggregates[0][i].increment();
        }

        do {
            for (int i = 0; i < sAggregates.length; i++) {
                sAggregates[i].increment();
            }

            // the input is sorted, so a new distinct value shows as a change
            if (hasDistinct && ValueHolder.compareValueHolders(this.distinctVariable, inputVariables[distinctIndexes[0]], distinctVariable.getType(),
                    distinctCollations[0]) != 0) {
                distinctVariable.setFrom(inputVariables[distinctIndexes[0]]);

                for (int i = 0; i < dAggregates[0].length; i++) {
                    dAggregates[0][i].increment();
                }
            }
        } while (inputPlanNode.next());

        for (int i = 0; i < sAggregates.length; i++) {
            sAggregates[i].finalStep();
        }

        for (int i = 0; hasDistinct && i < dAggregates[0].length; i++) {
            dAggregates[0][i].finalStep();
        }
        state = STATE_SINGLE_TUPLE;
    }

    /**
     * Resets the state and every aggregate so the node can be opened and run again.
     */
    private void reset() {
        this.state = STATE_INIT;
        for (int i = 0; i < this.sAggregates.length; i++) {
            this.sAggregates[i].init();
        }
        for (int i = 0; i < this.dAggregates.length; i++) {
            for (int j = 0; j < this.dAggregates[i].length; j++) {
                this.dAggregates[i][j].init();
            }
        }
    }

    public void closeInternal() {
        inputPlanNode.close();
        reset();
    }

    public void cancelInternal() {
        inputPlanNode.cancel();
    }

    public int[] getOutputSizes() throws LeSelectException {
        if (outputSizes != null) {
            return outputSizes;
        }

        if (inputPlanNode == null) {
            throw new LeSelectInternalException("Internal error: input plans not set");
        }

        outputSizes = new int[columnsIndex.length];
        // Output size depends on the function, the input type, size and scale; columns not
        // retained are removed after computing. The result is cached in outputSizes.
        int[] inputSizes = inputPlanNode.getOutputSizes();
        int[] inputScales = inputPlanNode.getOutputScales();

        for (int i = 0; i < columnsIndex.length; i++) {
            outputSizes[i] = AggregateFunction.getResultSize(aggregateFunctions[i], inputPlanNode
                    .getOutputType(columnsIndex[i]), inputSizes[columnsIndex[i]], inputScales[columnsIndex[i]]);
        }

        // may not output all columns
        outputSizes = Node.retainColumns(outputSizes, getColumnsToRetain());

        if (TraceLog.S.wouldTrace()) {
            logSize(getClass().getName(), getOutputTypes(), outputSizes);
        }

        return outputSizes;
    }

    public int[] getOutputScales() throws LeSelectException {
        if (outputScales != null) {
            return outputScales;
        }

        if (inputPlanNode == null) {
            throw new LeSelectInternalException("Internal error: input plans not set");
        }

        outputScales = new int[columnsIndex.length];
        int[] inputSizes = inputPlanNode.getOutputSizes();
        int[] inputScales = inputPlanNode.getOutputScales();

        for (int i = 0; i < columnsIndex.length; i++) {
            outputScales[i] = AggregateFunction.getResultScale(aggregateFunctions[i], inputPlanNode
                    .getOutputType(columnsIndex[i]), inputSizes[columnsIndex[i]], inputScales[columnsIndex[i]]);
        }

        // may not output all columns
        outputScales = Node.retainColumns(outputScales, getColumnsToRetain());

        if (TraceLog.S.wouldTrace()) {
            logScale(getClass().getName(), getOutputTypes(), outputScales);
        }

        return outputScales;
    }

    protected void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent, boolean displayId) {
        int newIndentation = indentation + 2;

        // create some white space to pretty print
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

        outBuffer.append(getOptreeName("ordered_agg", displayId));
        outBuffer.append("(");
        outBuffer.append(indentStr);

        // append some details about the input we have
        inputPlanNode.toIndentedString(outBuffer, newIndentation, doIndent, displayId);

        outBuffer.append(commaStr);
        outBuffer.append("{");

        // then, strings for all aggregates
        for (int i = 0; i < columnsIndex.length; i++) {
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
            // and its associated collation
            CollationFactory.printCollationParameter(outBuffer, aggregateCollations[i]);
        }
        outBuffer.append("}");
        appendColumnsToRetain(outBuffer, commaStr);
        outBuffer.append(")");
    }

    public int toDotString(StringBuffer sb, int nodeCount) {
        int afterChild;

        sb.append(nodeCount + " [label=\"Agg\\n");
        sb.append("{");

        // then, strings for all aggregates
        for (int i = 0; i < columnsIndex.length; i++) {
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
        sb.append("\",  shape=box, style=filled,  peripheries=2,  color=gray,  fontcolor=black, fontname=Arial];\n");

        afterChild = inputPlanNode.toDotString(sb, nodeCount + 1);

        sb.append(nodeCount + " -> " + (nodeCount + 1) + ";\n");

        return afterChild;
    }

    // look at the node below us...
    protected boolean doesConsumeMemory() {
        // This node keeps no buffers of its own, so its memory use is whatever its input uses.
        return inputPlanNode.doesConsumeMemory();
    }

    public int getNodeType() {
        return NodeType.ORDERED_AGGREGATE;
    }
}
