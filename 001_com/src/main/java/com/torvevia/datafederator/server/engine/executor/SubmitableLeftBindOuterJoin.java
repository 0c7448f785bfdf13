package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.ServerSource;

/**
 * Left join submittable operator.
 */
public class SubmitableLeftBindOuterJoin extends SubmitableNode {
    /**
     * Concatenate the output type arrays.
     */
    private static int[] concatTypes(final QueryPlan leftPlan, final QueryPlan rightPlan) {
        // Both plans are cast to SubmitableNode, so a different plan type fails here with
        // ClassCastException.
        final int[] leftTypes = ((SubmitableNode) leftPlan).getOutputTypes();
        final int[] rightTypes = ((SubmitableNode) rightPlan).getOutputTypes();

        final int[] allTypes = new int[leftTypes.length + rightTypes.length];
        // Left types fill the front of the array and right types start at offset leftTypes.length,
        // matching the column order of the combined row.
        System.arraycopy(leftTypes, 0, allTypes, 0, leftTypes.length);
        System.arraycopy(rightTypes, 0, allTypes, leftTypes.length, rightTypes.length);

        return allTypes;
    }

    SubmitableLeftBindOuterJoin(final int id,
            final QueryPlan leftPlan,
            final ServerSource source,
            final QueryPlan rightPlan,
            final int[] leftIndex,
            final int[] columnsToRetain,
            final ServerQueryContext queryContext) throws LeSelectException {
        super(
                id,
                new SubmitableNode[] { (SubmitableNode) leftPlan, (SubmitableNode) rightPlan },
                concatTypes(leftPlan, rightPlan),
                columnsToRetain,
                queryContext);

        this.leftPlan = (SubmitableNode) leftPlan;
        this.rightPlan = (SubmitableNode) rightPlan;
        // Only the source's wrapper reference is kept; it is printed in quotes in the text form.
        wrapperReference = source.getWrapperReference();
        // The caller's array is stored as given, not copied.
        leftKeys = leftIndex;
    }

    public WrapperQueryGenerator generateWrapperQuery(final WrapperReference wrapperReference,
            final WrapperQueryInfo wqc) {
        return null;
    }

    protected final void toIndentedString(final StringBuffer outBuffer,
            final int indentation,
            final boolean doIndent,
            final boolean displayId) {
        final int newIndentation = indentation + 2;
        final StringBuffer indentStr = new StringBuffer();
        if (doIndent) {
            indentStr.append("\n");
            for (int indexSpaces = newIndentation; indexSpaces > 0; --indexSpaces) {
                indentStr.append(" ");
            }
        }
        final String commaStr;
        if (doIndent) {
            commaStr = "," + indentStr.toString();
        } else {
            commaStr = ", ";
        }
        // Text form: name(left, {c0, c2}, "wrapper", right, retained columns).
        outBuffer.append(getOptreeName("leftbindouterjoin", displayId)).append("(");
        outBuffer.append(indentStr);
        leftPlan.toIndentedString(outBuffer, newIndentation, doIndent, displayId);
        outBuffer.append(commaStr);
        outBuffer.append("{");
        for (int i = 0; i < leftKeys.length; i++) {
            if (i > 0) {
                outBuffer.append(", ");
            }
            outBuffer.append("c" + leftKeys[i]);
        }
        // The separator after the key set is always ", ", even when doIndent is set; the wrapper
        // reference is appended through its string form.
        outBuffer.append("}, " + "\"").append(wrapperReference).append("\"");
        outBuffer.append(commaStr); // right branch
        rightPlan.toIndentedString(outBuffer, newIndentation, doIndent, displayId);
        appendColumnsToRetain(outBuffer, commaStr);
        outBuffer.append(")");
    }

    /**
     * Numbers this node nodeCount and its left subtree from nodeCount + 1. The right subtree is
     * numbered from whatever the left call returns. Edges assume each child writes its own node
     * under the number it is given and returns the next unused number. For example, nodeCount 4
     * and a left subtree using 5 and 6 give afterLeft 7, so the right child is 7.
     */
    public int toDotString(StringBuffer sb, final int nodeCount) {
        sb.append(nodeCount);
        // The label lists the left key columns, e.g. "c0, c2", on a second line under the operator
        // name.
        sb.append("  [label=\"LeftBindOuterJoin\\n");
        for (int i = 0; i < leftKeys.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append("c").append(leftKeys[i]);
        }
        sb.append("\", shape=diamond, color=gold, style=filled,").append(
                " peripheries=2, distortion=0.4, fontname=Arial];\n");
        final int afterLeft = leftPlan.toDotString(sb, nodeCount + 1);
        sb.append(nodeCount).append(" -> ").append(nodeCount + 1).append(";\n");
        final int afterRight = rightPlan.toDotString(sb, afterLeft);
        sb.append(nodeCount).append(" -> ").append(afterLeft).append(";\n");
        // The right subtree's return value is handed back so the caller continues numbering past
        // every node written here.
        return afterRight;
    }

    /**
     * Join key columns of the left side.
     */
    private int[] leftKeys;

    /**
     * Left child.
     */
    private SubmitableNode leftPlan;

    /**
     * Right child.
     */
    private SubmitableNode rightPlan;

    /**
     * Wrapper reference of the bound source.
     */
    private WrapperReference wrapperReference;
}
