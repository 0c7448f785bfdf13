/*
 * Wraps one child submitable plan. The wrapper query is exactly the child's, with no projection
 * step. The indented text shows the child inside a "store" label followed by the retained columns,
 * and the node adds nothing to the dot output.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Internal store node over a submitable plan. 
 */
final public class SubmitableStore extends SubmitableNode {

    //contains a SubmitableNode
    private SubmitableNode plan;
    
    /**
     * The constructor argument plan must be a SubmitableNode; otherwise the casts below throw
     * ClassCastException.
     */
    public SubmitableStore(
            int id, 
            QueryPlan plan,
            int[] columnsToRetain, 
            ServerQueryContext queryContext) throws LeSelectException {
        super(
                id,
                (SubmitableNode) plan,
                ((SubmitableNode) plan).getOutputTypes(),
                columnsToRetain, queryContext);
        // The field plan shadows the parameter of the same name, so this.plan is needed to store
        // the cast child.
        this.plan = (SubmitableNode) plan;
    }   
    
    public WrapperQueryGenerator generateWrapperQuery(WrapperReference wrapperReference, WrapperQueryInfo wqc) throws LeSelectException {
        // The child's generator is returned unchanged; columnsToRetain is not applied here, unlike
        // in the project node.
        return plan.generateWrapperQuery(wrapperReference, wqc);      
    }

    protected final void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent, boolean displayId) {
        
        // The child is indented two spaces deeper than this node, the same layout the project node
        // uses.
        int newIndentation = indentation + 2;
        StringBuffer indentStr = new StringBuffer();
        if (doIndent) {
            indentStr.append("\n");
            for (int indexSpaces = newIndentation; indexSpaces > 0; indexSpaces--) {
                indentStr.append (" ");
            }
        }

        String commaStr;
        if (doIndent) {
            commaStr = "," + indentStr.toString();
        } else {
            commaStr = ", ";
        }
        
        outBuffer.append(getOptreeName("store", displayId));
        outBuffer.append("(");
        outBuffer.append(indentStr);
        // The child is written before the retained columns, all inside the "store(...)"
        // parentheses.
        plan.toIndentedString (outBuffer, newIndentation, doIndent, displayId);
        appendColumnsToRetain(outBuffer, commaStr);
        
        outBuffer.append(")");
        
    }
    
    // this node is not rendered in the dot output
    public int toDotString(StringBuffer sb, int nodeCount) {
        // Appends nothing and returns 0 whatever nodeCount is.
        return 0;
    }
    
}
