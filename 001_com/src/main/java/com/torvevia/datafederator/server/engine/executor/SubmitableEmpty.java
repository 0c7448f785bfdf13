/*
 * Represents a pass-through step over one child plan whose only effect on the wrapper query is
 * this node's projection. Its output types are the child's, narrowed by columnsToRetain, and
 * toIndentedString prints it as empty(child, retained columns).
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

public final class SubmitableEmpty extends SubmitableNode {

    private SubmitableNode plan;

    public SubmitableEmpty(int id, QueryPlan qp, int[] columnsToRetain, ServerQueryContext queryContext)
    throws LeSelectException {
        super(id, (SubmitableNode)qp, ((SubmitableNode)qp).getOutputTypes(), columnsToRetain, queryContext);
        this.plan = (SubmitableNode) qp;
    }

    public WrapperQueryGenerator generateWrapperQuery (WrapperReference wrapperReference, WrapperQueryInfo wqc)
    throws LeSelectException
    {
        // Builds the child's generator and narrows it to the retained columns; nothing else is
        // added to the query.
        return addProjection(plan.generateWrapperQuery(wrapperReference, wqc));
    }

    protected final void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent , boolean displayId)
    {
        int newIndentation = indentation+2;
        StringBuffer indentStr = new StringBuffer();
        String commaStr;

        // When indenting, the child starts on a new line with indentation+2 spaces, and the
        // separator becomes a comma plus that line break.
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

        outBuffer.append(getOptreeName("empty", displayId));
        outBuffer.append("(");
        outBuffer.append(indentStr);

        plan.toIndentedString(outBuffer, newIndentation,  doIndent,  displayId);

        appendColumnsToRetain(outBuffer, commaStr);

        outBuffer.append(")");
    }

    public int toDotString(StringBuffer sb, int nodeCount) {
        return 0;
    }
}
