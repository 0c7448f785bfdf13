/*
 * Describes a merge join of two child plans as a submittable node; it can act as an inner join or
 * as a left, right or full outer join, depending on ojType. generateWrapperQuery turns the node
 * into a single wrapper query. It does this by generating both children against the same wrapper,
 * combining them and attaching the key equalities. It then passes the result through
 * addProjection. The text and Graphviz renderings describe the same keys. In the text form each
 * equality also carries its ascending or descending order, and the isOnKey flag switches to a
 * "key" variant of the name.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.OuterJoinNode;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Merge join submittable operator.
 */
public final class SubmitableMergeJoin extends SubmitableNode {

    /**
     * Produces the combined row type with the first child's column types first and the second
     * child's after them.
     */
    private static int[] concatTypes(int[] firstTypes, int[] secondTypes) {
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
     * order holds one ascending flag per key pair and must be at least as long as keysIndex1,
     * because genCondition reads it at each key position.
     */
    public SubmitableMergeJoin(final int id, final QueryPlan plan1, final QueryPlan plan2, final int[] keysIndex1,
            final int[] keysIndex2, final boolean[] order, final int[] columnsToRetain, final int ojType,
            final boolean isOnKey, final ServerQueryContext queryContext) throws LeSelectException {
        super(id, new SubmitableNode[] { (SubmitableNode) plan1, (SubmitableNode) plan2 }, concatTypes(
                ((SubmitableNode) plan1).getOutputTypes(), ((SubmitableNode) plan2).getOutputTypes()), columnsToRetain,
                queryContext);

        this.plan1 = (SubmitableNode) plan1;
        this.plan2 = (SubmitableNode) plan2;
        this.keysIndex1 = keysIndex1;
        this.keysIndex2 = keysIndex2;
        orderOnKeys = order;
        this.ojType = ojType;
        this.isOnKey = isOnKey;
        // The left width and both type arrays are cached here for the condition builders in
        // generateWrapperQuery.
        buildColumnCount = this.plan1.getOutputTypes().length;
        leftTypes = this.plan1.getOutputTypes();
        rightTypes = this.plan2.getOutputTypes();

    }

    public WrapperQueryGenerator generateWrapperQuery(final WrapperReference wrapperReference, final WrapperQueryInfo wqc)
            throws LeSelectException {
        // Both children are generated against the same wrapper reference and query info, so the
        // join can only be expressed as one query when both sides belong to that wrapper.
        final WrapperQueryGenerator g1 = plan1.generateWrapperQuery(wrapperReference, wqc);
        final WrapperQueryGenerator g2 = plan2.generateWrapperQuery(wrapperReference, wqc);
        final WrapperQueryGenerator g;
        // Key pairs are added as join conditions using the left column count and both type arrays;
        // an outer join takes them as its ON condition, so unmatched rows are kept.
        if (ojType == OuterJoinNode.NO_OUTER_JOIN) {
            g = WrapperQueryGenerator.join(wrapperReference, g1, g2, wqc, queryContext);
            g.addCondition(buildColumnCount, keysIndex1, leftTypes, keysIndex2, rightTypes, wqc);
        } else {
            g = WrapperQueryGenerator.outerJoin(wrapperReference, g1, g2, ojType, wqc, queryContext);
            g.setOnCondition(buildColumnCount, keysIndex1, leftTypes, keysIndex2, rightTypes, wqc);
        }
        // The join query is wrapped by addProjection before it is returned, so the caller receives
        // the projected form rather than g itself.
        return addProjection(g);
    }

    protected final void toIndentedString(final StringBuffer outBuffer, final int indentation, final boolean doIndent,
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

        // When isOnKey is set, "key" is written directly before the operator name, e.g. "key"
        // followed by the mergejoin name.
        if (isOnKey) {
            outBuffer.append("key");
        }

        // join type codes: 5 inner join, 10 left, 11 right, 12 full outer join
        switch (ojType) {
        case OuterJoinNode.NO_OUTER_JOIN:
            outBuffer.append(getOptreeName("mergejoin", displayId));
            break;
        case OuterJoinNode.LEFT_OUTER_JOIN:
            outBuffer.append(getOptreeName("merge_leftouterjoin", displayId));
            break;
        case OuterJoinNode.RIGHT_OUTER_JOIN:
            outBuffer.append(getOptreeName("merge_rightouterjoin", displayId));
            break;
        case OuterJoinNode.FULL_OUTER_JOIN:
            outBuffer.append(getOptreeName("merge_fullouterjoin", displayId));
            break;
        }
        // Text form: name(left, right, condition, retained columns); this operator prints no
        // separate outer-join flag because the join kind is carried by the name.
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
        appendColumnsToRetain(outBuffer, commaStr);
        outBuffer.append(")");
    }

    /**
     * Right keys are shifted by the left width into the combined names, and each equality is
     * followed by that key's direction. With a 2-column left side, keysIndex1 {0}, keysIndex2 {1}
     * and orderOnKeys {false}, this gives varNames[0] = varNames[3] DESC.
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
            if (orderOnKeys[i]) {
                sb.append(" ASC");
            } else {
                sb.append(" DESC");
            }
        }
        return sb.toString();
    }

    /**
     * Unlike the text form, the label indexes each side separately, writing r0[i] for a left
     * column and r1[j] for a right column with no offset. The node numbering follows the same
     * scheme as the other join nodes: this node is nodeCount, the left subtree starts at nodeCount
     * + 1, the right starts where the left left off, and the returned value is the next free
     * number.
     */
    public int toDotString(StringBuffer sb, final int nodeCount) {
        if (isOnKey) {
            sb.append(nodeCount).append("  [label=\"KeyMergeJoin\\n");
        } else {
            sb.append(nodeCount).append("  [label=\"MergeJoin\\n");
        }
        for (int i = 0; i < keysIndex1.length; i++) {
            if (i > 0) {
                sb.append(" AND ");
            }
            sb.append("r0[" + keysIndex1[i] + "]");
            sb.append(" = ");
            sb.append("r1[" + keysIndex2[i] + "]");
        }
        sb.append(
                "\", shape=diamond, color=orchid, style=filled, peripheries=2,"
                        + "distortion=0.4, fontcolor=white, fontname=Arial];\n");
        final int afterLeft = plan1.toDotString(sb, nodeCount + 1);
        sb.append(nodeCount).append(" -> ").append(nodeCount + 1).append(";\n");
        final int afterRight = plan2.toDotString(sb, afterLeft);
        sb.append(nodeCount).append(" -> ").append(afterLeft).append(";\n");
        return afterRight;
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
     * Join columns
     */
    private int[] keysIndex1;
    private int[] keysIndex2;
    /**
     * Output types of the left and right children, passed along with the key arrays when the join
     * condition is built.
     */
    private int[] leftTypes, rightTypes;

    //ascending or descending
    private boolean[] orderOnKeys;

    /**
     * Number of left-side columns; right key indexes are offset by it in the combined row.
     */
    private int buildColumnCount;
    /**
     * Join kind, compared against the OuterJoinNode constants; the constructor always overwrites
     * the -1 initial value.
     */
    private int ojType = -1;
    private boolean isOnKey = false;
}
