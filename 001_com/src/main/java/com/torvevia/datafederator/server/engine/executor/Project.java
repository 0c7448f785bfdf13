/*
 * Implements a projection operator that passes each row of its single child through while exposing
 * only the listed columns as its output variables. The column selection is fixed once in the
 * constructor. Open, next, close and cancel are forwarded straight to the child, so projection
 * does no per-row work here. Memory use is reported as whatever the child reports.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Executes the project operator, keeping only specified columns
 *
 */
public final class Project extends ExecutableNode {
    // Input
    private ExecutableNode inputPlan;

    /**
     * Constructor
     */
    Project(int id, QueryPlan qp, int[] columns, ServerQueryContext queryContext) throws LeSelectException {
        super(id, queryContext);

        // Any plan that is not an ExecutableNode fails here with a ClassCastException.
        inputPlan = (ExecutableNode) qp;

        // input variables
        setInputVariables(inputPlan);

        // output variables
        setOutputVariables(inputVariables, columns);

    }

    /**
     * @see ExecutableNode#openInternal()
     */
    public void openInternal() throws LeSelectException {
        // open input plan
        inputPlan.open();
    }

    /**
     * @see ExecutableNode#nextInternal()
     */
    public boolean nextInternal() throws LeSelectException {
        // The child's result is returned as is; projection adds no per-row step here.
        boolean n = inputPlan.next();
        return n;
    }

    /**
     * @see ExecutableNode#closeInternal()
     */
    public void closeInternal() {
        inputPlan.close();
    }

    /**
     *
     * @see ExecutableNode#cancelInternal()
     */
    public void cancelInternal() {
        inputPlan.cancel();
    }

    /**
     * @see ExecutableNode#toIndentedString(StringBuffer, int, boolean, boolean)
     */
    protected final void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent, boolean displayId) {
        // The child is indented two spaces deeper; with indentation 4 and doIndent, the separator
        // is a newline followed by 6 spaces.
        int newIndentation = indentation + 2;
        StringBuffer indentStr = new StringBuffer();
        if (doIndent) {
            indentStr.append("\n");
            for (int indexSpaces = newIndentation; indexSpaces > 0; indexSpaces--)
                indentStr.append(" ");
        }
        String commaStr;
        if (doIndent)
            commaStr = "," + indentStr.toString();
        else
            commaStr = ", ";

        outBuffer.append(getOptreeName("project", displayId));
        outBuffer.append("(");
        outBuffer.append(indentStr);
        // The child prints itself recursively before the retained columns are appended.
        inputPlan.toIndentedString(outBuffer, newIndentation, doIndent, displayId);
        appendColumnsToRetain(outBuffer, commaStr);
        outBuffer.append(")");

    }

    /**
     * Draws this node as DOT node nodeCount, its child starting at nodeCount + 1, and an edge
     * between them; for example, nodeCount 3 gives node 3, child 4 and edge 3 -> 4. The child's
     * return value is passed up so the caller can number further nodes.
     */
    public int toDotString(StringBuffer sb, int nodeCount) {
        sb.append(nodeCount + " [label=\"Project\\n");
        appendColumnsToRetain(sb, "");
        sb.append("\", shape=box, style=filled, peripheries=2, color=beige, fontcolor=black, fontname=Arial];\n");

        int afterChild = inputPlan.toDotString(sb, nodeCount + 1);

        sb.append(nodeCount + " -> " + (nodeCount + 1) + ";\n");

        return afterChild;
    }

    protected boolean doesConsumeMemory() {
        return inputPlan.doesConsumeMemory();
    }

    @Override
    public int getNodeType() {
        return NodeType.PROJECT;
    }

}
