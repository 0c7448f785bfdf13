/*
 * Evaluates analytic functions over a stream of input rows and emits each row with the current
 * value of every function placed in front of it. The constructor connects each function to the
 * input holders of its argument columns and builds the output holder array. nextInternal then
 * drives returnNextTuple one row at a time. A function restarts whenever any of its partition
 * columns differs from the previous row, which is kept in separate holders, so the rows of one
 * partition must arrive next to each other. The node reads one row ahead of the row it returns,
 * and moreTuples records whether that read-ahead found a row.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.AnalyticFunctionRepository;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.analytic.AnalyticFunctionFactory;
import com.torvevia.datafederator.server.engine.executor.functions.FunctionNotFoundException;
import com.torvevia.datafederator.server.engine.executor.functions.SignatureNotSupportedException;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.server.util.collate.CollationFactory;
import com.sap.tracelog.TraceLog;

/**
 * CHECKSTYLE:OFF
 */
public class AnalyticPartitionBy extends ExecutableNode
{

    /**
     * Lifecycle: STATE_INIT until the first input row is fetched, STATE_NEXT afterwards; reset()
     * puts the node back to STATE_INIT.
     */
    private static final int STATE_INIT = 0, STATE_NEXT = 1;
    private int state = STATE_INIT;
    // definitions of the analytic functions
    private short[] functionIds;
    private Collation[] functionCollations;
    private int [][] columnIndexes;     // one entry of this array defines one function
    private int [][] partitionIndexes;  // one entry of this array defines the group by indices (list
    // of columns) for a given function (index = functionNb)
    private Collation[][] partitionCollations;
    /**
     * Per function, the columns its ordering uses; orderByOrder[i][j] true means ascending and
     * false means descending, as toIndentedString prints them. These arrays and their collations
     * go to the factory that builds each function.
     */
    private int [][] orderByIndexes;
    private boolean [][] orderByOrder;
    private Collation[][] orderByCollations;
    /**
     * Output holders: indexes 0 to functionIds.length-1 hold the function results and the rest
     * hold copies of the input columns in input order. Example: two functions over a three-column
     * input give five entries, and variables[2] copies input column 0.
     */
    private ValueHolder[] variables = null;
    private ExecutableNode inputPlan;
    /**
     * Values of the previous input row, used only to detect partition boundaries; null until the
     * first row is copied in, and null again after reset().
     */
    private ValueHolder[] inputPrecVariables = null;
    private ExecutableAggregate [] executableFunctions = null;

    public AnalyticPartitionBy(int id, QueryPlan inputPlan,
            short[] functionIds, Collation[] functionCollations, int [][] columnIndexes,
            int [][] partitionIndexes, Collation[][] partitionCollations,
            int [][] orderByIndexes, boolean [][] orderByOrder, Collation[][] orderByCollations,
            int[] columnsToRetain, ServerQueryContext queryContext) throws LeSelectException
    {
        super(id, queryContext);
        this.inputPlan = (ExecutableNode) inputPlan;
        this.partitionIndexes = partitionIndexes;
        this.partitionCollations = partitionCollations;
        this.functionIds = functionIds;
        this.functionCollations = functionCollations;
        this.columnIndexes = columnIndexes;
        this.orderByIndexes = orderByIndexes;
        this.orderByOrder = orderByOrder;
        this.orderByCollations = orderByCollations;
        setInputVariables(this.inputPlan);

        executableFunctions = new ExecutableAggregate[functionIds.length];

        inputPrecVariables = new ValueHolder[this.inputPlan.getOutputColumns()];
        variables = new ValueHolder[functionIds.length + this.inputPlan.getOutputColumns()];

        // Each previous-row holder is created from its input counterpart, so compareValueHolders
        // can compare the current and previous values column by column.
        for (int i = 0; i < inputVariables.length; i++)
        {
            inputPrecVariables[i] = inputVariables[i].createHolder();
            inputPrecVariables[i].setNull(true);
        }

        for (int i = 0; i < variables.length; i++)
        {
            if(i < functionIds.length)
            {
                int[] argumentTypes = new int [columnIndexes[i].length];
                ValueHolder[] inputHolders = new ValueHolder[columnIndexes[i].length];
                for (int j = 0; j < argumentTypes.length; j++)
                {
                    // Arguments share the input holders themselves, with no copy made, so the
                    // function sees each new row as soon as the input plan fills those holders.
                    inputHolders[j] = inputVariables[columnIndexes[i][j]];
                    argumentTypes[j] = inputHolders[j].getType();
                }

                int type = 0;
                try
                {
                    // The result type is looked up here so that an unknown function id or an
                    // unsupported argument signature fails during construction. The failure is
                    // rethrown as a LeSelectException with the repository exception as its cause.
                    type = AnalyticFunctionRepository.getResultType(functionIds[i], argumentTypes);
                }
                catch (FunctionNotFoundException e)
                {
                    LeSelectException e1 = ExecutorExceptionHelper.unknownAggregate(functionIds[i]);
                    e1.initCause(e);
                    throw e1;
                }
                catch(SignatureNotSupportedException e)
                {
                    String aggName = AnalyticFunctionRepository.getFunctionName(functionIds[i]);
                    LeSelectException e1 = ExecutorExceptionHelper.unsupportedAggregateSignature(aggName, argumentTypes.length);
                    e1.initCause(e);
                    throw e1;
                }

                // The function's own value holder becomes output column i, so each increment()
                // updates the emitted value in place.
                executableFunctions[i] = AnalyticFunctionFactory.createAnalyticFunction(functionIds[i], functionCollations[i], inputHolders, inputVariables, orderByIndexes[i], orderByOrder[i], orderByCollations[i]);
                variables[i] = executableFunctions[i].getValueHolder();
            }
            else
            {
                // Pass-through columns get their own holders instead of reusing the input ones,
                // because the read-ahead in returnNextTuple overwrites the input holders before
                // the caller uses the returned row.
                variables[i] = inputVariables[i - functionIds.length].createHolder();
            }
        }
        // columnsToRetain chooses which of the combined function and input columns this node
        // exposes.
        setOutputVariables(variables, columnsToRetain);
    }

    /**
     * Open plan and initialise variables.
     *
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#openInternal()
     */
    public void openInternal() throws LeSelectException
    {
        inputPlan.open();
        // Going back to STATE_INIT makes the next call fetch a first row again after a reopen.
        state = STATE_INIT;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#nextInternal()
     */
    public boolean nextInternal() throws LeSelectException
    {
        // The first call fetches the first row itself; later calls use the row that
        // returnNextTuple has already read ahead. An empty input returns false without closing the
        // node.
        if(state == STATE_INIT)
        {
            if(inputPlan.next())
            {
                returnNextTuple();
                state = STATE_NEXT;
                return true;
            }
            else
            {
                return(false);
            }
        }
        else if(state == STATE_NEXT)
        {
            if(moreTuples)
            {
                returnNextTuple();
                return(true);
            }
            else
            {
                // Exhausted input closes the node at once, which closes the input plan and resets
                // the functions and previous values.
                close();
                return(false);
            }
        }   // end if
        else
        {
            // Any other state value is treated as finished.
            close();
            return(false);
        }   // end else
    }

    /**
     * set variables of this node
     */
    private void setPrecInputVariables() throws LeSelectException
    {
        // Copies the current input row into the previous-row holders. This must run after the
        // boundary checks in returnNextTuple, otherwise every comparison would see equal values.
        for (int i = 0; i < inputPrecVariables.length; i++)
        {
            inputPrecVariables[i].setFrom(inputVariables[i]);
        }
    }

    /**
     * set variables of this node
     */
    private void setOutputVariables() throws LeSelectException
    {
        // Copies the current input row into the pass-through output holders, shifted past the
        // function columns.
        for (int i = 0; i < (variables.length - functionIds.length); i++)
        {
            variables[i + functionIds.length].setFrom(inputVariables[i]);
        }
    }
    /**
     * True while the read-ahead in returnNextTuple found another row, which tells the next
     * nextInternal call that inputVariables already hold a row to process.
     */
    private boolean moreTuples = true;

    /**
     * compute the aggregate function & return next tuple
     */
    private void returnNextTuple() throws LeSelectException
    {
        // Each function checks its own partition columns separately. Example with partition by c0
        // and c0 values A, A, B: the second A equals the previous A, so the function keeps
        // accumulating. B differs, so init() restarts the function before increment(). A function
        // with no partition columns is never restarted here, so the whole input forms one
        // partition.
        for (int i = 0; i < executableFunctions.length; i++)
        {
            boolean iBoundary = false;
            for (int j = 0; j < partitionIndexes[i].length; j++)
            {
                if(ValueHolder.compareValueHolders(inputVariables[partitionIndexes[i][j]], inputPrecVariables[partitionIndexes[i][j]],
                     inputVariables[partitionIndexes[i][j]].getType(), partitionCollations[i][j])
                        != 0)
                {
                    iBoundary = true;
                    break;
                }
            }

            if(iBoundary)
            {
                executableFunctions[i].init();
            }

            // increment() runs for every row, after any restart, so the emitted value includes the
            // current row.
            executableFunctions[i].increment();
        }
        // The order matters: save the previous row, fill the outputs, then advance the input,
        // because next() overwrites inputVariables.
        setPrecInputVariables();
        setOutputVariables();
        moreTuples = inputPlan.next();

    }

    /**
     * Reset the state, the previous input values and the functions.
     */
    private void reset()
    {
        state = STATE_INIT;
        // Clearing the previous values and reinitialising every function lets a reopened node
        // start with fresh partitions.
        for (int i = 0; i < inputVariables.length; i++)
        {
            inputPrecVariables[i].setNull(true);
        }
        for (int i = 0; i < executableFunctions.length; i++)
        {
            executableFunctions[i].init();
        }
    }

    public void closeInternal()
    {
        // The input is closed before the local state is reset.
        inputPlan.close();
        reset();
    }

    /**
     * cancel the input of this node
     */
    public void cancelInternal()
    {
        inputPlan.cancel();
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.Node#getOutputSizes()
     */
    public int[] getOutputSizes() throws LeSelectException
    {
        // Sizes are computed once and cached in outputSizes, and later calls return the cached
        // array.
        if(outputSizes != null)
        {
            return(outputSizes);
        }
        if(inputPlan == null)
        {
            throw new LeSelectInternalException("Internal error: input plans not set");
        }
        // The array is first built over all function and input columns, then narrowed by
        // retainColumns, so the indexes here follow the layout of variables.
        outputSizes = new int[functionIds.length + inputPlan.getOutputColumns()];
        for (int i = 0; i < outputSizes.length; i++)
        {
            if(i < this.functionIds.length)
            {
                int ilen = columnIndexes[i].length;
                int[] argumentTypes = new int[ilen];
                int[] argumentSizes = new int[ilen];
                int[] argumentScales = new int[ilen];

                for (int j = 0; j < argumentTypes.length; j++)
                {
                    int index = columnIndexes[i][j];
                    argumentTypes[j] = inputPlan.getOutputType(index);
                    argumentSizes[j] = inputPlan.getOutputSize(index);
                    argumentScales[j] = inputPlan.getOutputScale(index);
                }

                // A function's result size is derived from the types, sizes and scales of its
                // argument columns as the input plan reports them.
                outputSizes[i] = AnalyticFunctionRepository.getResultSize(functionIds[i], argumentTypes, argumentSizes, argumentScales);
            }
            else
            {
                // Pass-through column i maps back to input column i - functionIds.length. Its size
                // comes from the type alone, with -1 passed as the second argument.
                outputSizes[i] = LSJdbcHelper.wrapperTypeColumnSize(inputPlan.getOutputType(i - functionIds.length), -1);
            }
        }
        outputSizes = Node.retainColumns(outputSizes, getColumnsToRetain());
        if(TraceLog.S.wouldTrace())
            logSize(getClass().getName(), getOutputTypes(), outputSizes);
        return(outputSizes);
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.Node#getOutputScales()
     */
    public int[] getOutputScales() throws LeSelectException
    {
        // Same pattern as getOutputSizes, computing and caching scales instead of sizes.
        if(outputScales != null)
        {
            return(outputScales);
        }
        if(inputPlan == null)
        {
            throw new LeSelectInternalException("Internal error: input plans not set");
        }
        outputScales = new int[functionIds.length + inputPlan.getOutputColumns()];
        for (int i = 0; i < outputScales.length; i++)
        {
            if(i < this.functionIds.length)
            {
                int ilen = columnIndexes[i].length;
                int[] argumentTypes = new int[ilen];
                int[] argumentSizes = new int[ilen];
                int[] argumentScales = new int[ilen];

                for (int j = 0; j < argumentTypes.length; j++)
                {
                    int index = columnIndexes[i][j];
                    argumentTypes[j] = inputPlan.getOutputType(index);
                    argumentSizes[j] = inputPlan.getOutputSize(index);
                    argumentScales[j] = inputPlan.getOutputScale(index);
                }

                outputScales[i] = AnalyticFunctionRepository.getResultScale(functionIds[i], argumentTypes, argumentSizes, argumentScales);
            }
            else
            {
                outputScales[i] = LSJdbcHelper.wrapperTypeScale(inputPlan.getOutputType(i - functionIds.length), -1);
            }
        }
        outputScales = Node.retainColumns(outputScales, getColumnsToRetain());
        if(TraceLog.S.wouldTrace())
            logScale(getClass().getName(), getOutputTypes(), outputScales);
        return(outputScales);
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#toIndentedString(java.lang.StringBuffer, int, boolean, boolean)
     */
    protected void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent, boolean displayId)
    {
        int indexSpaces;
        int newIndentation = indentation + 2;
        StringBuffer indentStr = new StringBuffer();
        String commaStr;
        if(doIndent)
        {
            indentStr.append("\n");
            for(indexSpaces = newIndentation; indexSpaces > 0; indexSpaces--)
            {
                indentStr.append(" ");
            }
            commaStr = "," + indentStr.toString();
        }   // end if
        else
        {
            commaStr = ", ";
        }
        // Rendered form, for one function on c2 partitioned by c0 and ordered by c1 ascending: the
        // input plan's text, then inside braces the function name followed by (c2) over (partition
        // by c0 order by c1 ASC ). A collation parameter is appended after each column.
        outBuffer.append(getOptreeName("analytic_partitionby", displayId));
        outBuffer.append("(");
        outBuffer.append(indentStr);
        inputPlan.toIndentedString(outBuffer, newIndentation, doIndent, displayId);
        outBuffer.append(commaStr);
        outBuffer.append("{");
        for (int i = 0; i < functionIds.length; i++)
        {
            if(i > 0)
                outBuffer.append(", ");
            outBuffer.append(AnalyticFunctionRepository.getFunctionName(functionIds[i]));
            outBuffer.append("(");
            for (int j = 0; j < columnIndexes[i].length; j++)
            {
                if(j > 0)
                    outBuffer.append(", ");
                outBuffer.append("c" + columnIndexes[i][j]);
            }
            outBuffer.append(")");
            CollationFactory.printCollationParameter(outBuffer, functionCollations[i]);

            //[partition by expression [, ...]][order by expression [,...ASC|DESC ]]
            outBuffer.append(" over (");
            if(partitionIndexes[i].length > 0)
            {
                outBuffer.append("partition by ");
                for (int j = 0; j < partitionIndexes[i].length; j++)
                {
                    if(j > 0) outBuffer.append(", ");
                    outBuffer.append("c" + partitionIndexes[i][j]);
                    CollationFactory.printCollationParameter(outBuffer, partitionCollations[i][j]);
                }
            }
            // order by is always written, even when a function has no order columns.
            outBuffer.append(" order by ");
            for (int j = 0; j < orderByIndexes[i].length; j++)
            {
                if(j > 0) outBuffer.append(", ");
                outBuffer.append("c" + orderByIndexes[i][j]);
                CollationFactory.printCollationParameter(outBuffer, orderByCollations[i][j]);
                if(orderByOrder[i][j])
                    outBuffer.append(" ASC ");
                else
                    outBuffer.append(" DESC ");
            }
            outBuffer.append(")");
        }
        outBuffer.append("}");
        appendColumnsToRetain(outBuffer, commaStr);
        outBuffer.append(")");
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.Node#doesConsumeMemory()
     */
    protected boolean doesConsumeMemory()
    {
        // Memory use is reported as whatever the input plan reports.
        return inputPlan.doesConsumeMemory();
    }

    /*
     * (non-Javadoc)
     * @see com.torvevia.datafederator.server.engine.executor.Node#toDotString(java.lang.StringBuffer, int)
     */
    public int toDotString(StringBuffer sb, int nodeCount)
    {
        // Adds nothing to the dot graph and returns 0 whatever nodeCount is.
        return 0;
    }

    public int getNodeType()
    {
        return NodeType.ANALYTIC;
    }

}
