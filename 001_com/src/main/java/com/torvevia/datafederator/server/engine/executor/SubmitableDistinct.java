/*
 * Represents duplicate removal over one child plan inside a wrapper query. generateWrapperQuery
 * builds the child's generator, applies this node's projection and then marks the result distinct,
 * so distinctness is requested over the projected columns. Output types are the child's, narrowed
 * by columnsToRetain. The two printing methods render the child subtree together with the listed
 * distinct columns.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

public final class SubmitableDistinct extends SubmitableNode
{
    private SubmitableNode plan;
    private int[] columnsIndex;  // columns that need to be distinct
    private int columnCount;

    public SubmitableDistinct(int id, QueryPlan qp, int[] columnsIndex, int[] columnsToRetain, ServerQueryContext queryContext)
    throws LeSelectException {
        super(id, (SubmitableNode)qp, ((SubmitableNode)qp).getOutputTypes(), columnsToRetain, queryContext);
        this.plan = (SubmitableNode) qp;
        this.columnsIndex = columnsIndex;
        this.columnCount = plan.getOutputTypes().length;
    }

    public WrapperQueryGenerator generateWrapperQuery (WrapperReference wrapperReference, WrapperQueryInfo wqc)
    throws LeSelectException
    {
        // Each step keeps the generator returned by the previous call. Projection precedes
        // setDistinct, so the distinct marker is applied to the retained columns.
        WrapperQueryGenerator wqg = plan.generateWrapperQuery(wrapperReference, wqc);
        wqg = addProjection(wqg);
        wqg = wqg.setDistinct(wqc);
        return  wqg;
    }

    protected final void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent, boolean displayId)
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

        outBuffer.append(getOptreeName("distinct", displayId));
        outBuffer.append("(");
        outBuffer.append(indentStr);

        plan.toIndentedString(outBuffer, newIndentation,  doIndent,  displayId);

        outBuffer.append(commaStr);
        int size = plan.getOutputTypes().length;
        // Names are made for every child column, so the entries of columnsIndex, which are child
        // positions, index straight into them. For example, columnsIndex {1, 3} prints the names
        // at positions 1 and 3 joined by AND.
        String varNames[] = getVariableNames(size);
        for (int i=0; i<columnsIndex.length; i++)
        {
            if ( i > 0 )
                outBuffer.append(" AND ");
            outBuffer.append(varNames[columnsIndex[i]]);
        }

        appendColumnsToRetain(outBuffer, commaStr);

        outBuffer.append(")");
    }

    public int toDotString(StringBuffer sb, int nodeCount)
    {
        // The label lists the distinct columns as c followed by the child position.
        sb.append(nodeCount + " [label=\"Distinct\\n");
        for (int i=0; i<columnsIndex.length; i++)
        {
            if ( i > 0 )
                sb.append(" AND ");
            sb.append("c" + columnsIndex[i]);
        }
        sb.append("\",  shape=box, style=filled,  peripheries=2,  color=gray,  fontcolor=black, fontname=Arial];\n");
        // The child is numbered from nodeCount+1 and returns the next free id, which this method
        // passes on so that nodes higher up stay unique. For example, nodeCount 5 with a child
        // using one id gives edge 5 -> 6 and returns 7.
        int afterChild = plan.toDotString(sb, nodeCount+1);
        sb.append(nodeCount + " -> " + (nodeCount + 1) + ";\n");
        return afterChild;
    }
}
