/*
 * Wraps one child submitable plan that is kept in plan and also handed to the superclass with the
 * child's output types. The wrapper query comes from the child's generator passed through the
 * inherited addProjection step. The indented text shows the child nested inside a "project" label
 * followed by the retained-column list, and the dot output draws a box linked to the child's
 * subtree.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Internal optimized node to retain some columns of its child plan. 
 */
final public class SubmitableProject extends SubmitableNode {

    //contains a SubmitableNode
    private SubmitableNode plan;
    
    // generate a submitable project retaining the given columns of the child plan
    public SubmitableProject(
            int id, 
            QueryPlan qp,
            int[] columnsToRetain, 
            ServerQueryContext queryContext) throws LeSelectException {
        // qp must be a SubmitableNode; any other QueryPlan makes these casts throw
        // ClassCastException before plan is assigned.
        super(
                id,
                (SubmitableNode) qp,
                ((SubmitableNode) qp).getOutputTypes(),
                columnsToRetain, queryContext);
        plan = (SubmitableNode) qp;
    }   
    
    public WrapperQueryGenerator generateWrapperQuery(WrapperReference wrapperReference, WrapperQueryInfo wqc) throws LeSelectException {
        // The child builds its generator first and the projection is applied to that result, so
        // the retained columns act on the child's output.
        return addProjection(plan.generateWrapperQuery(wrapperReference, wqc));        
    }

    protected final void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent, boolean displayId) {
        
        // Each nested level goes two spaces deeper: at indentation 4 the child starts on a new
        // line after 6 spaces.
        int newIndentation = indentation + 2;
        StringBuffer indentStr = new StringBuffer();
        if (doIndent) {
            indentStr.append("\n");
            for (int indexSpaces = newIndentation; indexSpaces > 0; indexSpaces--) {
                indentStr.append (" ");
            }
        }

        String commaStr;
        // With indenting, each later item goes on its own line at the child's depth; without it,
        // items stay on one line separated by ", ".
        if (doIndent) {
            commaStr = "," + indentStr.toString();
        } else {
            commaStr = ", ";
        }
        
        outBuffer.append(getOptreeName("project", displayId));
        outBuffer.append("(");
        outBuffer.append(indentStr);
        // The child writes itself at the deeper indentation, and the retained columns are appended
        // after it, inside the same parentheses.
        plan.toIndentedString (outBuffer, newIndentation, doIndent, displayId);
        appendColumnsToRetain(outBuffer, commaStr);
        
        outBuffer.append(")");
        
    }
    
    public int toDotString(StringBuffer sb, int nodeCount) {
        sb.append(nodeCount).append(" [label=\"Project\\n");
        appendColumnsToRetain(sb, "");
        sb.append("\", shape=box, style=filled, peripheries=2, color=beige, fontcolor=black, fontname=Arial];\n");
        // The child is numbered nodeCount + 1, and its return value is passed up as this method's
        // result. For example, nodeCount 3 gives this node 3, the child 4, and the edge "3 -> 4;".
        int afterChild = plan.toDotString(sb, nodeCount + 1);
        sb.append(nodeCount).append(" -> ").append(nodeCount+1).append(";\n");
        return afterChild;
    }
    
}
