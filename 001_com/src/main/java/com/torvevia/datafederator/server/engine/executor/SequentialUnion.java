package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.BinaryHolder;
import com.torvevia.datafederator.server.engine.executor.holders.BooleanHolder;
import com.torvevia.datafederator.server.engine.executor.holders.DateHolder;
import com.torvevia.datafederator.server.engine.executor.holders.DecimalHolder;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.engine.executor.holders.NullHolder;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.holders.TimeHolder;
import com.torvevia.datafederator.server.engine.executor.holders.TimestampHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

import java.util.Arrays;

/**
 * A sequential Union operation. It takes tuples from the first executable, then
 * the second one, producing all these tuples as its result.
 */
public class SequentialUnion extends ExecutableNode {

    /** Input executables */
    protected ExecutableNode[] inputNodes;

    /** the state : INIT -> NEXT... */
    private final static int STATE_INIT = 1;

    private final static int STATE_NEXT = 2;

    private final static int STATE_END = 3;

    /** Plan state: NEXT(op)... */
    private int[] inputPlanState;

    /** index of the operand currently being read */
    private int currentOperand;

    /** The current state of the node from one of the above defined constants. */
    private int state;

    /** the variables used for storing data between the different operations */
    protected ValueHolder[] outputVar;

    /**
     * Constructor.
     */
    SequentialUnion(int zeroBasedNodeNumber, QueryPlan[] inputNodes, int[] outputTypes,
            int[] columnsToRetain, ServerQueryContext context)
            throws LeSelectException {
        super(zeroBasedNodeNumber, context);

        this.inputNodes = new ExecutableNode[inputNodes.length];
        for (int i = 0; i < inputNodes.length; i++) {
            this.inputNodes[i] = (ExecutableNode) inputNodes[i];
        }

        // The output width is taken from the first child only; every child is assumed to produce
        // the same number of columns in the same order.
        int cols = this.inputNodes[0].getOutputColumns();
        TraceLog.S("Size of incoming columns is : " + cols);
        // copies input variables from every child with first child ordering
        setInputVariables(this.inputNodes);
        // creates output variables consistent with outputTypes
        outputVar = new ValueHolder[cols];
        for (int i = 0; i < outputTypes.length; i++) {
            int type = outputTypes[i];
            // Type codes 1 to 10 map to holder classes; any other code fails construction with an
            // internal error rather than leaving a null holder.
            switch (type) {
            case WrapperTypes.INTEGER:
                outputVar[i] = new IntHolder();
                break;

            case WrapperTypes.BOOLEAN:
                outputVar[i] = new BooleanHolder();
                break;

            case WrapperTypes.DOUBLE:
                outputVar[i] = new DoubleHolder();
                break;

            case WrapperTypes.STRING:
                outputVar[i] = new StringHolder();
                break;

            case WrapperTypes.BINARY:
                outputVar[i] = new BinaryHolder();
                break;

            case WrapperTypes.TIMESTAMP:
                outputVar[i] = new TimestampHolder();
                break;

            case WrapperTypes.TIME:
                outputVar[i] = new TimeHolder();
                break;

            case WrapperTypes.DATE:
                outputVar[i] = new DateHolder();
                break;

            case WrapperTypes.NULL:
                outputVar[i] = new NullHolder();
                break;

            case WrapperTypes.DECIMAL:
                outputVar[i] = new DecimalHolder();
                break;

            default:
                throw new LeSelectInternalException(
                        "Internal error: unknown type " + type);
            }
        }
        // The full holder array is registered; columnsToRetain only narrows what parents see,
        // while nextInternal still copies every column.
        setOutputVariables(outputVar, columnsToRetain);

        // init plan states
        inputPlanState = new int[this.inputNodes.length];
        // -1 marks a child that has never been opened, which closeInternal must not close.
        Arrays.fill(inputPlanState, -1);
    }

    /**
     * Open this executable.
     */
    @Override
    public void openInternal() throws LeSelectException {
        // Reading always restarts at the first child, so reopening replays the union from the
        // beginning.
        currentOperand = 0;
        state = STATE_INIT;
    }

    /**
     * Gets the next tuple from the query execution. This tuple will be presented
     * by the binded ValueHolders.
     * 
     * @return true if there is a tuple available for the binded ValueHolders,
     *         false, if no more tuples are available.
     */
    @Override
    public boolean nextInternal() throws LeSelectException {
        // get tuple from the underlying plan at operand currentOperand
        // progressing to next child when current one is exhausted
        // this.state is used to ensure the solution of the INIT/NEXT/END
        // behaviour
        // of each underlying executable
        // if currentOperand == operands.length -> no more tuples
        if (state == STATE_END) {
            // Once every child is exhausted, further calls return false without touching any child
            // again.
            return false;
        }

        // The loop skips over empty children: a child that yields nothing at once is closed and
        // the next one is opened within the same call.
        while (currentOperand < inputNodes.length) {
            if (state == STATE_INIT) {
                // Children are opened lazily, one at a time, so at most one child is open at any
                // moment.
                inputNodes[currentOperand].open();
                state = STATE_NEXT;
                // Recording NEXT here is what lets closeInternal find and close a child that was
                // abandoned mid-stream.
                inputPlanState[currentOperand] = STATE_NEXT;
            }

            if (inputNodes[currentOperand].next()) {
                // Input variables are laid out child after child, each block the width of the
                // output. For example, with 3 columns, child 2 reads inputVariables[6..8].
                for (int i = 0; i < outputVar.length; i++) {
                    outputVar[i]
                            .setFrom(inputVariables[i
                                    + (currentOperand * outputVar.length)]);
                }
                return true;
            } else {
                // close 'exhausted' plan
                inputNodes[currentOperand].close();
                inputPlanState[currentOperand] = STATE_END;
                currentOperand++;
                // resets state for next plan
                state = STATE_INIT;
                if (currentOperand < inputNodes.length) {
                    inputPlanState[currentOperand] = STATE_INIT;
                }
            }
        }

        // all operands at END
        state = STATE_END;
        // no more tuples
        return false;
    }

    /**
     * This returns the node to its just-constructed state so that a later open behaves like the
     * first one.
     */
    private void reset() {
        currentOperand = 0;
        state = STATE_INIT;
        Arrays.fill(inputPlanState, -1);
    }

    /**
     * Close this executable and release all opened objects.
     */
    @Override
    public void closeInternal() {
        // close plans that are still open
        for (int i = 0; i < inputNodes.length; i++) {
            // Only the child left open by an early close is still in NEXT; children already closed
            // at exhaustion or never opened are skipped, so none is closed twice.
            if (inputPlanState[i] == STATE_NEXT) {
                inputNodes[i].close();
                inputPlanState[i] = STATE_END;
            }
        }

        reset();
    }

    /**
     * Cancels the query execution.
     */
    @Override
    public void cancelInternal() {
        for (int i = 0; i < inputNodes.length; i++) {
            // Every child is cancelled, including ones not yet opened or already closed.
            inputNodes[i].cancel();
        }
    }

    /**
     * Get and estimate maximum possible size needed for UNION.
     * 
     * @return the array of estimation value
     */
    @Override
    public int[] getOutputSizes() throws LeSelectException {
        // The result is computed once and cached in outputSizes; later calls return the same
        // array.
        if (outputSizes != null) {
            return outputSizes;
        }
        if (inputNodes == null) {
            throw new LeSelectInternalException(
                    "Internal error: input plans not set");
        }
        // For each column the largest size across all children is kept. For example, if one child
        // reports sizes {10, 4} and another {6, 8}, the result is {10, 8}.
        int[] inputSizes = new int[inputNodes[0].getOutputColumns()];
        for (int k = 0; k < inputNodes.length; k++) {
            Node inputPlan = inputNodes[k];
            int[] sizes = inputPlan.getOutputSizes();
            for (int offset = 0; offset < inputSizes.length; offset++) {
                if (inputSizes[offset] < sizes[offset]) {
                    inputSizes[offset] = sizes[offset];
                }
            }
        }

        outputSizes = retainColumns(inputSizes, getColumnsToRetain());
        if (TraceLog.S.wouldTrace()) {
            logSize(getClass().getName(), getOutputTypes(), outputSizes);
        }
        return outputSizes;
    }

    /**
     * Get scale of data.
     * 
     * @return the array of estimation value
     */
    @Override
    public int[] getOutputScales() throws LeSelectException {
        if (outputScales != null) {
            return outputScales;
        }
        if (inputNodes == null) {
            throw new LeSelectInternalException(
                    "Internal error: input plans not set");
        }
        // Scales are combined the same way as sizes, taking the per-column maximum, before the
        // retained columns are selected.
        outputScales = new int[inputNodes[0].getOutputColumns()];
        for (int k = 0; k < inputNodes.length; k++) {
            Node inputPlan = inputNodes[k];
            int[] scales = inputPlan.getOutputScales();
            for (int offset = 0; offset < outputScales.length; offset++) {
                if (outputScales[offset] < scales[offset]) {
                    outputScales[offset] = scales[offset];
                }
            }
        }

        outputScales = retainColumns(outputScales, getColumnsToRetain());
        if (TraceLog.S.wouldTrace()) {
            logScale(getClass().getName(), getOutputTypes(), outputScales);
        }
        return outputScales;
    }

    /**
     * Print the optree indented.
     * 
     * @param indentation
     *                indentation offset
     * @param doIndent
     *                true if plan will be indented
     * @param displayId
     *                if ids are displayed
     */
    @Override
    protected final void toIndentedString(StringBuffer outBuffer,
            int indentation, boolean doIndent, boolean displayId) {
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

        outBuffer.append(getOptreeName("union_all", displayId));
        outBuffer.append("(");
        outBuffer.append(indentStr);

        // Every child except the last is followed by a separator, so there is no trailing comma
        // before the retained-column list.
        for (int i = 0; i < inputNodes.length - 1; i++) {
            inputNodes[i].toIndentedString(outBuffer, newIndentation, doIndent, displayId);
            outBuffer.append(commaStr);
        }
        inputNodes[inputNodes.length - 1].toIndentedString(outBuffer,
                newIndentation, doIndent, displayId);

        appendColumnsToRetain(outBuffer, commaStr);
        outBuffer.append(")");
    }
    
    @Override
    public int toDotString(StringBuffer sb, int nodeCount) {
        sb
                .append(nodeCount)
                .append(
                        " [label=\"SequentialUnion\", shape=polygon,sides=4, color=grey, style=filled, peripheries=2, distortion=0.5, fontname=Arial];\n");

        int res = nodeCount + 1;
        for (int i = 0; i < inputNodes.length; i++) {
            // Each edge runs from this node to the id the child will take, and each child returns
            // the next free id. For example, with nodeCount 5, the first child is 6.
            sb.append(nodeCount).append(" -> ").append(res).append("\n;");
            res = inputNodes[i].toDotString(sb, res);
        }
        return res;
    }

	@Override
	protected boolean doesConsumeMemory() {
		// The union counts as memory-consuming as soon as any one child does.
		for (int i = 0; i < inputNodes.length; i++) {
			if (  inputNodes[i].doesConsumeMemory()) {
				return true;
			}
		}
		return false;
    }
	
	@Override
	public int getNodeType(){
		return NodeType.SEQUENTIAL_UNION;
	}
}
