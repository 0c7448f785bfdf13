/*
 * Describes an order-preserving hash join of two child plans as a submittable node. The
 * constructor builds the output row type by putting the first child's column types before the
 * second's. It records the left column count so that right-side key indexes can be shifted into
 * that combined row. toIndentedString prints the operator as nested text by recursing into both
 * children. It then adds the key-equality condition, the order list for right-side columns, the
 * outer-join flag and the retained columns.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Hash join submittable operator.
 */
public final class SubmitableHashJoinOrderPreserving extends SubmitableNode {
    // Ctor
    public SubmitableHashJoinOrderPreserving(final int id, final QueryPlan plan1, final QueryPlan plan2,
            final int[] keysIndex1, final int[] keysIndex2, final boolean isOJ, final int[] orderIndexOnRight,
            final boolean[] orderIndexOnRightOrder, final int[] columnsToRetain, final ServerQueryContext queryContext)
        throws LeSelectException {
        // The node's output row is the first child's columns followed by the second child's. Both
        // plans are cast to SubmitableNode, so a plan of any other kind throws ClassCastException
        // before any field is set.
        super(
                id,
                new SubmitableNode[] { (SubmitableNode) plan1, (SubmitableNode) plan2 },
                concatTypes(((SubmitableNode) plan1).getOutputTypes(), ((SubmitableNode) plan2).getOutputTypes()),
                columnsToRetain,
                queryContext);

        this.plan1 = (SubmitableNode) plan1;
        this.plan2 = (SubmitableNode) plan2;
        this.keysIndex1 = keysIndex1;
        this.keysIndex2 = keysIndex2;
        this.isOJ = isOJ;
        this.orderIndexOnRight = orderIndexOnRight;
        this.orderIndexOnRightOrder = orderIndexOnRightOrder;
        // Width of the left half of the combined row, which genCondition adds to every right-side
        // key index.
        buildColumnCount = this.plan1.getOutputTypes().length;
    }

    public WrapperQueryGenerator generateWrapperQuery(final WrapperReference wrapperReference,
            final WrapperQueryInfo wqc) throws LeSelectException {
        return null;
    }

    protected final void toIndentedString(final StringBuffer outBuffer,
            final int indentation,
            final boolean doIndent,
            final boolean displayId) {
        // Children are printed two spaces deeper than this node; with doIndent and indentation 0,
        // indentStr is "\n" followed by two spaces.
        final int newIndentation = indentation + 2;
        final StringBuffer indentStr = new StringBuffer();
        if (doIndent) {
            indentStr.append("\n");
            for (int indexSpaces = newIndentation; indexSpaces > 0; --indexSpaces) {
                indentStr.append(" ");
            }
        }
        final String commaStr;
        // commaStr separates the printed arguments, starting a new indented line when doIndent is
        // set and staying on one line otherwise.
        if (doIndent) {
            commaStr = "," + indentStr.toString();
        } else {
            commaStr = ", ";
        }
        // Argument order in the text form is: left child, right child, join condition, right-side
        // order list, outer-join flag, then retained columns.
        outBuffer.append(getOptreeName("hashjoin_orderpreserving", displayId));
        outBuffer.append("(");
        outBuffer.append(indentStr);
        plan1.toIndentedString(outBuffer, newIndentation, doIndent, displayId);
        outBuffer.append(commaStr);
        plan2.toIndentedString(outBuffer, newIndentation, doIndent, displayId);
        outBuffer.append(commaStr); // condition
        final int[] sizes = new int[2];
        sizes[0] = plan1.getOutputTypes().length;
        sizes[1] = plan2.getOutputTypes().length;
        outBuffer.append(genCondition(getVariableNames(sizes)));
        outBuffer.append(commaStr);
        // orderIndexOnRight and orderIndexOnRightOrder are read at the same index, so the flag
        // array must be at least as long; columns {2, 0} with flags {true, false} print "c2 ASC
        // AND c0 DESC".
        for (int i = 0; i < orderIndexOnRight.length; i++) {
            outBuffer.append("c").append(orderIndexOnRight[i]);
            if (orderIndexOnRightOrder[i]) {
                outBuffer.append(" ASC");
            } else {
                outBuffer.append(" DESC");
            }
            if (i < orderIndexOnRight.length - 1) {
                outBuffer.append(" AND ");
            }
        }
        outBuffer.append(commaStr); // isOJ
        outBuffer.append(isOJ);
        appendColumnsToRetain(outBuffer, commaStr);
        outBuffer.append(")");
    }

    /**
     * Both key arrays are read at the same position, so keysIndex2 must have at least as many
     * entries as keysIndex1. Left keys index the combined names directly and right keys are offset
     * by the left width. With a 3-column left side, keysIndex1 {1} and keysIndex2 {0} yield
     * varNames[1] = varNames[3].
     */
    private String genCondition(final String[] varNames) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < keysIndex1.length; i++) {
            if (i > 0) {
                sb.append(" AND ");
            }
            sb.append(varNames[keysIndex1[i]]);
            sb.append(" = ");
            sb.append(varNames[buildColumnCount + keysIndex2[i]]);
        }
        return sb.toString();
    }

    @Override
    public int toDotString(StringBuffer sb, int nodeCount) {
        return 0;
    }

    /**
     * Copies the left types to positions 0 to n-1 and the right types after them; two empty inputs
     * give an empty array.
     */
    private static int[] concatTypes(final int[] firstTypes, final int[] secondTypes) {
        final int[] allTypes = new int[firstTypes.length + secondTypes.length];

        for (int i = 0; i < firstTypes.length; i++) {
            allTypes[i] = firstTypes[i];
        }

        final int offset = firstTypes.length;
        for (int i = 0; i < secondTypes.length; i++) {
            allTypes[i + offset] = secondTypes[i];
        }

        return allTypes;
    }

    /**
     * First child.
     */
    private SubmitableNode plan1;

    /**
     * Second child.
     */
    private SubmitableNode plan2;

    /**
     * Parallel arrays: the right-side column numbers that define the output order, and for each
     * one whether it is ascending.
     */
    private int[] orderIndexOnRight = null;
    private boolean[] orderIndexOnRightOrder = null;

    private boolean isOJ = false;

    /**
     * Join columns
     */
    private int[] keysIndex1;
    /**
     * Paired with keysIndex1 position by position; each entry is a column index within the second
     * child's own row.
     */
    private int[] keysIndex2;

    private int buildColumnCount;
}
