package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.AnalyticFunctionRepository;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.functions.FunctionNotFoundException;
import com.torvevia.datafederator.server.engine.executor.functions.SignatureNotSupportedException;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.sap.tracelog.TraceLog;

/**
 * Node representing an analytic partition-by. Binding operation.
 */
public class SubmitableAnalyticPartitionBy extends SubmitableNode {

    /** Node that is the input for this binding */
    private SubmitableNode plan;

    /** Function ids (in function repository) of the columns added to the result */
    private short[] functionIds;

    /** Dimension of the first array is the function id. Dimension of the second array is the column input id. Table value is the column index on which functions are applied */
    private int[][] columnIndexes;

    /** Dimension of the first array is the function id. Dimension of the second array is the column index on which the partition is computed. Table value is the column index for the partition by */
    private int[][] partitionIndexes;

    /** Dimension of the first array is the function id. Dimension of the second array is the column indexes on which the order is computed. Table value is the column index for the order by */
    private int[][] orderByIndexes;

    /** Dimension of the first array is the function id. Dimension of the second array is the column indexes on which the order is computed. Table value is the direction in the order (true asc, false desc) */
    private boolean[][] orderByOrder;

    /** Columns to retain for the projection */
    private int[] columnsToRetain = null;

    /**
     * Constructor
     * 
     * @param id plan id
     * @param inputPlan the input plan for this binding
     * @param functionIds function ids for added columns (in function repository)
     * @param columnIndexes columns indexes on which the function applies
     * @param partitionIndexes columns indexes for the partition by
     * @param orderByIndexes columns indexes for the order by
     * @param orderByOrder order for the order by (true asc, false desc)
     * @param columnsToRetain columns to retain
     * @param queryContext query context
     * @throws LeSelectException if a function or its signature is not supported
     */
    public SubmitableAnalyticPartitionBy(int id, QueryPlan inputPlan, short[] functionIds, int[][] columnIndexes, int[][] partitionIndexes, int[][] orderByIndexes, boolean[][] orderByOrder, int[] columnsToRetain, ServerQueryContext queryContext)
        throws LeSelectException {
        // The constructor's columnsToRetain is passed to the superclass and also kept in a local
        // field.
        super(id, (SubmitableNode)inputPlan, columnsToRetain, queryContext);
        this.plan = (SubmitableNode)inputPlan;
        this.partitionIndexes = partitionIndexes;
        this.functionIds = functionIds;
        this.columnIndexes = columnIndexes;
        this.orderByIndexes = orderByIndexes;
        this.orderByOrder = orderByOrder;
        this.columnsToRetain = columnsToRetain;


        // We add one column per function
        int[] inputTypes = plan.getOutputTypes();

        // Computes types of the output
        int[] outputTypes = new int[functionIds.length+inputTypes.length];
        for (int i = 0; i < outputTypes.length; i++) {
            if (i < functionIds.length) {
                // columnIndexes[i] lists the arguments of function i; it may be empty, in which
                // case the function is given no argument types.
                int[] argumentTypes = new int[columnIndexes[i].length];
                for (int j = 0; j < argumentTypes.length; j++) {
                    argumentTypes[j] = inputTypes[columnIndexes[i][j]];
                }
                try {
                    outputTypes[i] = AnalyticFunctionRepository.getResultType(functionIds[i], argumentTypes);
                }
                catch (FunctionNotFoundException fnfe) {
                    // Repository lookup failures are wrapped so the constructor only throws
                    // LeSelectException, keeping the original as the cause.
                    throw new LeSelectException("FunctionNotFoundException", fnfe);
                }
                catch (SignatureNotSupportedException fnse) {
                    throw new LeSelectException("SignatureNotSupportedException", fnse);
                }
            } else {
                // Input columns pass through with their type, shifted by the number of functions.
                outputTypes[i] = inputTypes[i-functionIds.length];
            }
        }

        // Set output types.
        setOutputTypes(outputTypes, columnsToRetain);
    }

    @Override
    public WrapperQueryGenerator generateWrapperQuery(WrapperReference wrapperReference, WrapperQueryInfo wqc) throws LeSelectException {
        WrapperQueryGenerator g = plan.generateWrapperQuery(wrapperReference, wqc);
        // The analytic columns are added to the input's query before the projection is applied.
        g = g.addAnalyticalFunction(functionIds, columnIndexes, partitionIndexes, orderByIndexes, orderByOrder, wqc);
        g = addProjection(g);
        return g;
    }

    /**
     * Computes output sizes for this binding.
     */
    @Override
    public int[] getOutputSizes() throws LeSelectException {
        // The sizes are cached after the first call and kept afterwards.
        if (outputSizes != null) {
            return outputSizes;
        }

        if (plan == null) {
            throw new LeSelectInternalException("Internal error: input plans not set");
        }

        // The array is sized from the input's column count, which must agree with the type count
        // used in the constructor, or the layouts diverge.
        outputSizes = new int[functionIds.length+plan.getOutputColumns()];
        for (int i = 0; i < outputSizes.length; i++) {
            if (i < functionIds.length) {
                int ilen = columnIndexes[i].length;
                int[] argumentTypes = new int[ilen];
                int[] argumentSizes = new int[ilen];
                int[] argumentScales = new int[ilen];
                for (int j = 0; j < argumentTypes.length; j++) {
                    int index = columnIndexes[i][j];
                    // Type, size and scale are read per argument from the input, and all of them
                    // go to the repository.
                    argumentTypes[j] = plan.getOutputType(index);
                    argumentSizes[j] = plan.getOutputSize(index);
                    argumentScales[j] = plan.getOutputScale(index);
                }

                outputSizes[i] = AnalyticFunctionRepository.getResultSize(functionIds[i], argumentTypes, argumentSizes, argumentScales);
            } else {
                // Pass-through sizes come from the type's default size with a -1 argument, not
                // from the input plan's own sizes.
                outputSizes[i] = LSJdbcHelper.wrapperTypeColumnSize(plan.getOutputType(i-functionIds.length), -1);
            }
        }

        // Projection is applied after the full function-plus-input layout has been built.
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

        // This has the same layout as getOutputSizes; scales of pass-through columns also come
        // from the type's default.
        outputScales = new int[functionIds.length+plan.getOutputColumns()];
        for (int i = 0; i < outputScales.length; i++) {
            if (i < functionIds.length) {
                int ilen = columnIndexes[i].length;
                int[] argumentTypes = new int[ilen];
                int[] argumentSizes = new int[ilen];
                int[] argumentScales = new int[ilen];
                for (int j = 0; j < argumentTypes.length; j++) {
                    int index = columnIndexes[i][j];
                    argumentTypes[j] = plan.getOutputType(index);
                    argumentSizes[j] = plan.getOutputSize(index);
                    argumentScales[j] = plan.getOutputScale(index);
                }

                outputScales[i] = AnalyticFunctionRepository.getResultScale(functionIds[i], argumentTypes, argumentSizes, argumentScales);
            } else {
                outputScales[i] = LSJdbcHelper.wrapperTypeScale(plan.getOutputType(i-functionIds.length), -1);
            }
        }

        outputScales = Node.retainColumns(outputScales, getColumnsToRetain());

        if (TraceLog.S.wouldTrace()) {
            logScale(this.getClass().getName(), getOutputTypes(), outputScales);
        }
        return outputScales;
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
        outBuffer.append(getOptreeName("analytic_partitionby", displayId));
        outBuffer.append("(");
        outBuffer.append(indentStr);
        plan.toIndentedString(outBuffer, newIndentation, doIndent, displayId);
        outBuffer.append(commaStr);
        outBuffer.append("{");
        // Each function prints as name(args) over (partition by ... order by ...), with columns
        // shown by input index.
        for (int i = 0; i < functionIds.length; i++) {
            if (i > 0) {
                outBuffer.append(", ");
            }
            outBuffer.append(AnalyticFunctionRepository.getFunctionName(functionIds[i]));
            outBuffer.append("(");
            for (int j = 0; j < columnIndexes[i].length; j++) {
                if (j > 0) {
                    outBuffer.append(", ");
                }
                outBuffer.append("c" + columnIndexes[i][j]);
            }
            outBuffer.append(") over (partition by ");
            for (int j = 0; j < partitionIndexes[i].length; j++) {
                if (j > 0) {
                    outBuffer.append(", ");
                }
                outBuffer.append("c" + partitionIndexes[i][j]);
            }
            // " order by " is printed even when orderByIndexes[i] is empty, and each direction
            // token ends with a space.
            outBuffer.append(" order by ");
            for (int j = 0; j < orderByIndexes[i].length; j++) {
                if (j > 0) {
                    outBuffer.append(", ");
                }
                outBuffer.append("c" + orderByIndexes[i][j]);
                if (orderByOrder[i][j]) {
                    outBuffer.append(" ASC ");
                } else {
                    outBuffer.append(" DESC ");
                }
            }
            outBuffer.append(")");
        }
        outBuffer.append("}");

        appendColumnsToRetain(outBuffer, commaStr);

        outBuffer.append(")");
    }

    /** No dot representation is produced for this node. */
    @Override
    public int toDotString(StringBuffer sb, int nodeCount) {
        // Nothing is appended and 0 is returned whatever nodeCount is, so the caller's numbering
        // does not advance past this node.
        return 0;
    }

}
