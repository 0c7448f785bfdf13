/*
 * Represents a step that appends computed expression columns to a child plan's rows, or produces
 * them alone when there is no child. calcTypes fixes the output layout as the child's columns
 * followed by one column per expression. getOutputSizes and getOutputScales fill sizes and scales
 * in that same layout, narrow them with columnsToRetain and cache the result. generateWrapperQuery
 * builds the child's generator, or a fresh empty one, and adds the expressions before the
 * projection. plan and sn both hold the same child.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.TableMetaData;
import com.sap.tracelog.TraceLog;

public final class SubmitableEvaluate extends SubmitableNode {
    private SubmitableNode plan;
    private ExpressionTree [] eTree;
    private SubmitableNode sn;

    /**
     * Example: a child with 3 output types and 2 expressions gives 5 types, with the expressions
     * at positions 3 and 4. With a null child the result holds only the expression types.
     */
    private static int[] calcTypes(
                QueryPlan qp,
                ExpressionTree []eTree)
    throws LeSelectException
    {

        if (qp!=null) {
            int[] t = ((SubmitableNode)qp).getOutputTypes();
            int [] nt = new int[t.length + eTree.length];
            System.arraycopy(t,0,nt,0,t.length);
            for(int i=0; i<eTree.length; i++){
                nt[t.length + i] = eTree[i].getOutputType();
            }

            return nt;
        }
        int [] nt = new int[eTree.length];
        for(int i=0; i<eTree.length; i++){
            nt[i] = eTree[i].getOutputType();
        }
        return nt;

    }

    public SubmitableEvaluate( int id,
                QueryPlan       qp,
                ExpressionTree[] eTree,
                int[]       columnsToRetain,
                ServerQueryContext queryContext)
    throws LeSelectException
    {
        // calcTypes runs as an argument to super, before any field is set, so it is static and
        // works only from its parameters.
        super(id, (SubmitableNode) qp, calcTypes(qp, eTree), columnsToRetain, queryContext);

        this.plan = (SubmitableNode) qp;
        this.sn = (SubmitableNode) qp;
        this.eTree = eTree;
    }

    public WrapperQueryGenerator generateWrapperQuery (WrapperReference wrapperReference, WrapperQueryInfo wqc)
    throws LeSelectException
    {
        WrapperQueryGenerator g;
        // Without a child, the generator starts with no table metadata, no column names and no
        // types, so only the expression columns are produced.
        if (plan == null) {
            g  = new WrapperQueryGenerator(wrapperReference, wqc, (TableMetaData) null, new String []{}, new int [] {},
                queryContext);
        } else {
            g = plan.generateWrapperQuery(wrapperReference, wqc);
        }
        // Expressions are added before the projection, so columnsToRetain can name expression
        // positions that follow the child's columns.
        g.addEvaluate(eTree, wqc);
     return addProjection(g);

    }

    protected final void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent , boolean displayId)
    {
        int newIndentation = indentation+2;
        StringBuffer indentStr = new StringBuffer();
        String commaStr;

        if ( doIndent )
        {
            indentStr.append("\n");
            for (int indexSpaces = newIndentation; indexSpaces > 0; indexSpaces--)
            indentStr.append (" ");
        }

        if ( doIndent )
            commaStr = "," + indentStr.toString();
        else
            commaStr = ", ";

        outBuffer.append(getOptreeName("evaluate", displayId));
        outBuffer.append("(");
        outBuffer.append(indentStr);

        // With a null child, neither a subtree nor a comma is printed before the expressions.
        if (plan != null) {
            plan.toIndentedString(outBuffer, newIndentation,  doIndent,  displayId);
            outBuffer.append(commaStr);
        }
        int size;
        if (plan == null) size = 0;
        else size = plan.getOutputTypes().length;
        for (int i=0; i<eTree.length; i++)
        {
            if ( i > 0 ) outBuffer.append(", ");
            // Expressions are rendered with names for the child's columns only, because those are
            // the input their column references point at.
            outBuffer.append(eTree[i].toString(getVariableNames(size) ));
        }

        appendColumnsToRetain(outBuffer, commaStr);

        outBuffer.append(")");
    }

    public int toDotString(StringBuffer sb, int nodeCount)
    {
        sb.append(nodeCount)
          .append(" [label=\"Evaluate\\n");
        int size;
        if (plan == null) size = 0;
        else size = plan.getOutputTypes().length;

        for (int i=0; i<eTree.length; i++)
        {
            if (i>0) sb.append(", ");
            sb.append(eTree[i].toString (getVariableNames(size) ));
        }

        sb.append("\", shape=box, style=filled, peripheries=2, color=salmon, fontcolor=black, fontname=Arial];\n");

        // The first free id after this node. Without a child it is returned as is; otherwise the
        // child's subtree is numbered from here and the child's next free id is returned.
        int res = nodeCount + 1;
        if (plan != null) {
            res = plan.toDotString(sb, res);
            sb
          .append(nodeCount)
          .append(" -> ")
          .append(nodeCount+1)
          .append(";\n");
        }

        return res;
    }

    public int[] getOutputSizes() throws LeSelectException
    {
        int[] inputSizes;
        int[] inputScales;

        // Sizes are computed once and cached in outputSizes; later calls return that same array.
        if (outputSizes != null) return outputSizes;

        int offset = 0;
        if (sn != null)
        {
            // Child sizes and scales fill the first positions, and the arrays are sized to leave
            // one slot per expression after them.
            int[] variableInputSizes = sn.getOutputSizes();
            int variableInputScales[] = sn.getOutputScales();

            inputSizes = new int[variableInputSizes.length + eTree.length];
            System.arraycopy(variableInputSizes, 0, inputSizes, offset, variableInputSizes.length);

            inputScales = new int[variableInputScales.length + eTree.length];
            System.arraycopy(variableInputScales, 0, inputScales, offset, variableInputSizes.length);

            offset = offset + variableInputSizes.length;
        }
        else
        {
            inputSizes= new int[eTree.length];
            inputScales = new int[eTree.length];
        }

        // Each expression is given the arrays as filled so far, so expression k can read the child
        // columns and the expressions before it. For example, with 3 child columns, expression 0
        // is written at position 3 and expression 1 at position 4.
        for (int k = 0; k < eTree.length; k++)
        {
            ExpressionTree expTree = eTree[k];
            inputSizes[offset + k] = expTree.getOutputSize(inputSizes, inputScales);
        }
        // The whole layout is computed first and only then narrowed, because the expressions
        // address positions in the full layout.
        outputSizes = Node.retainColumns(inputSizes, getColumnsToRetain());
        // what shall we do for the ROWID column(s)??
        if ( TraceLog.S.wouldTrace() ) {
            // The size log is built only when tracing is on.
            logSize(getClass().getName(), getOutputTypes(), outputSizes);
        }
        return outputSizes;
    }

    public int[] getOutputScales() throws LeSelectException
    {
        int[] inputSizes;
        int[] inputScales;

        // Mirrors getOutputSizes, except that each expression writes its scale; the result is
        // cached in outputScales.
        if (outputScales != null) return outputScales;

        int offset = 0;
        if (sn != null)
        {
            int[] variableInputSizes = sn.getOutputSizes();
            int variableInputScales[] = sn.getOutputScales();

            inputSizes = new int[variableInputSizes.length + eTree.length];
            System.arraycopy(variableInputSizes, 0, inputSizes, offset, variableInputSizes.length);

            inputScales = new int[variableInputScales.length + eTree.length];
            System.arraycopy(variableInputScales, 0, inputScales, offset, variableInputSizes.length);

            offset= offset + variableInputSizes.length;
        }
        else
        {
            inputSizes= new int[eTree.length];
            inputScales = new int[eTree.length];
        }

        // Expression k is written at offset+k, after the child scales, and sees the scales of the
        // earlier expressions.
        for (int k = 0; k < eTree.length; k++)
        {
            ExpressionTree expTree = eTree[k];
            inputScales[offset+k] = expTree.getOutputScale(inputSizes, inputScales);
        }
        outputScales = Node.retainColumns(inputScales, getColumnsToRetain());
        // what shall we do for the ROWID column(s)??
        if ( TraceLog.S.wouldTrace() ) {
            logScale(getClass().getName(), getOutputTypes(), outputScales);
        }
        return outputScales;
    }

}
