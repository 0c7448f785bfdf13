/*
 * Wraps a procedure execution as a leaf operator of an executable plan tree. It has no input
 * nodes, and its variables are the procedure's output holders. Each next asks the procedure for
 * another row, and column sizes and scales come from the procedure's signature. Close is forwarded
 * to the procedure, while open and cancel do nothing here.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/*
 * Execute a Procedure during a query
 */
public class ProcedureNode extends ExecutableNode {

    private ProcedureExecution procExec;

    ProcedureNode(int id, ServerQueryContext queryContext, ProcedureExecution procedure) throws LeSelectException {
        super(id, queryContext);

        this.procExec = procedure;

        // The procedure's output holders double as this node's variables, so the values the
        // procedure writes into them are what this node exposes.
        inputVariables = procExec.getOutputHolders();
        // An empty input array makes this node a leaf with no child operator.
        setInputNodes(new Node[0]);

        // output variables
        setOutputVariables(inputVariables, null);
    }

    @Override
    protected void cancelInternal() {
    }

    @Override
    protected void closeInternal() {
        procExec.close();
    }

    @Override
    protected boolean nextInternal() throws LeSelectException {
        // A false result from the procedure ends this node's row stream.
        return procExec.next();
    }

    @Override
    protected void openInternal() throws LeSelectException {
    }

    @Override
    protected boolean doesConsumeMemory() {
        return false;
    }

    @Override
    protected final void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent, boolean displayId) {
        // Indentation only shapes the separator before the retained columns; the procedure is
        // printed inline through its toString, since there is no child to nest.
        int newIndentation = indentation + 2;
        StringBuffer indentStr = new StringBuffer();
        if (doIndent) {
            indentStr.append("\n");
            for (int indexSpaces = newIndentation; indexSpaces > 0; indexSpaces--)
                indentStr.append(" ");
        }
        String commaStr;
        if (doIndent) {
            commaStr = "," + indentStr.toString();
        } else {
            commaStr = ", ";
        }

        outBuffer.append(getOptreeName("proc", displayId));
        outBuffer.append("(");
        outBuffer.append(procExec.toString());
        appendColumnsToRetain(outBuffer, commaStr);
        outBuffer.append(")");

    }

    public int toDotString(StringBuffer sb, int nodeCount) {
        return 0;
    }

    @Override
    public int getNodeType() {
        return NodeType.PROCEDURE;
    }

    @Override
    protected int getOutputScale(int index) throws LeSelectException {
        // Metadata is read from the procedure signature rather than from input nodes, and the
        // index is passed unchanged.
        return procExec.getSignature().getOutputColumnScale(index);
    }

    @Override
    public int[] getOutputScales() throws LeSelectException {
        return procExec.getSignature().getOutputScales();
    }

    @Override
    protected int getOutputSize(int index) throws LeSelectException {
        return procExec.getSignature().getOutputColumnSize(index);
    }

    @Override
    public int[] getOutputSizes() throws LeSelectException {
        return procExec.getSignature().getOutputSizes();
    }

}
