/*
 * Implements an operator that evaluates a predicate once at open time. If the predicate holds, it
 * passes its child's rows through with only the retained columns; if it is false, the child is
 * never opened or read and the node yields no rows. The expression tree is wired to the input
 * variables in the constructor. Its boolean result holder is shared by openInternal and
 * nextInternal, so open must run before next.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.BooleanHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

public class PruneNode extends ExecutableNode {

    private ExecutableNode inputPlan;
    /**
     * Set by eTree.compute() in openInternal and read by every nextInternal call.
     */
    private BooleanHolder joinPredicateHolder;
    private ExpressionTree eTree;

    /**
     * Variables must be set before the expression tree is connected, because its holders bind to
     * inputVariables; the result is cast to BooleanHolder, so the tree must yield a boolean.
     */
    public PruneNode(int id, QueryPlan inputPlan, ExpressionTree eTree, int[] columnsToRetain,
            ServerQueryContext queryContext) throws LeSelectException {
        super(id, queryContext);
        this.inputPlan = (ExecutableNode) inputPlan;
        this.eTree = eTree;

        // input variables
        setInputVariables(this.inputPlan);

        // output variables
        setOutputVariables(inputVariables, columnsToRetain);

        // Connect the holder holding the result of the predicate evaluation to
        // the in variables
        joinPredicateHolder = (BooleanHolder) eTree.connectOutputHolders(inputVariables);
    }

    @Override
    public void cancelInternal() {
        inputPlan.cancel();
    }

    @Override
    public void closeInternal() {
        // Forwarded whatever the predicate was, including when the child was never opened.
        inputPlan.close();
    }

    @Override
    public boolean nextInternal() throws LeSelectException {
        // The input is only read when the predicate computed at open time holds
        if (joinPredicateHolder.value) {
            return inputPlan.next();
        }
        // Terminated
        return false;
    }

    @Override
    public void openInternal() throws LeSelectException {
        // Evaluated once per open, before any row is read; the result decides whether the child is
        // opened at all.
        eTree.compute();

        // decide whether "real" open or not
        if (joinPredicateHolder.value)
            inputPlan.open();
    }

    @Override
    protected boolean doesConsumeMemory() {
        return inputPlan.doesConsumeMemory();
    }

    @Override
    protected void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent, boolean displayId) {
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

        outBuffer.append(getOptreeName("prune", displayId));
        outBuffer.append("(");
        outBuffer.append(indentStr);
        inputPlan.toIndentedString(outBuffer, newIndentation, doIndent, displayId);
        outBuffer.append(commaStr);
        // We really need the number of columns *before* pruning, so we get it
        // from the input operator
        int size = inputPlan.getOutputColumns();
        // The predicate is printed with names for every input column, not only the retained ones.
        outBuffer.append(eTree.toString(getVariableNames(size)));
        appendColumnsToRetain(outBuffer, commaStr);
        outBuffer.append(")");
    }

    public int toDotString(StringBuffer sb, int nodeCount) {
        return 0;
    }

    @Override
    public int getNodeType() {
        return NodeType.PRUNE;
    }

}
