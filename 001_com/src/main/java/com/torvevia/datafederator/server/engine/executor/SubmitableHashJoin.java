/*
 * Represents an equality join of a build plan and a probe plan inside a wrapper query. The output
 * row layout is the build columns followed by the probe columns, as concatTypes builds it, so
 * probe column j sits at position buildColumnCount + j. generateWrapperQuery builds both child
 * generators, joins them, adds the key equalities pairing keysIndex1 with keysIndex2, and then
 * applies the projection. The printing methods show both subtrees and the same key pairs.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

public final class SubmitableHashJoin extends SubmitableNode
{
    private SubmitableNode build_plan;
    private SubmitableNode probe_plan;
    
    /**
     * keysIndex1 holds build column positions and keysIndex2 probe column positions. Entry i of
     * each forms one equality, so both arrays are read with the same index.
     */
    private int [] keysIndex1;
    private int [] keysIndex2;

    private int[] leftTypes;
    private int[] rightTypes;
    /**
     * The count of build columns, which is also the offset of the probe columns in the joined
     * layout.
     */
    private int buildColumnCount;


        /**
         * Example: build types {a, b} and probe types {c} give {a, b, c}.
         */
        static private int[] concatTypes (final int[] bt, final int[] pt)
    {
            int[] ht= new int[bt.length+pt.length];
            for (int i=0; i<bt.length; i++) ht[i] = bt[i];
            int offset = bt.length;
            for (int i=0; i<pt.length; i++) ht[i+offset] = pt[i];
            return ht;
    }
    
    
    public SubmitableHashJoin(int id, QueryPlan build, QueryPlan probe,
                           int[] keysIndex1, // Keys from current level
                           int[] keysIndex2,
                           int[] columnsToRetain,
                           ServerQueryContext queryContext)
        throws LeSelectException    {
        // Both children are handed to the superclass as an array, build first, matching the type
        // layout produced by concatTypes.
        super(id, new SubmitableNode []{(SubmitableNode) build, (SubmitableNode) probe},
                  concatTypes(((SubmitableNode)build).getOutputTypes(), ((SubmitableNode)probe). getOutputTypes()),
                  columnsToRetain, queryContext);

        this.build_plan = (SubmitableNode) build;
        this.probe_plan = (SubmitableNode) probe;
        this.keysIndex1 = keysIndex1;
        this.keysIndex2 = keysIndex2;
        
        this.leftTypes = ((SubmitableNode)build).getOutputTypes();
        this.rightTypes = ((SubmitableNode)probe).getOutputTypes();
        this.buildColumnCount = build_plan.getOutputTypes().length;

    }

    public WrapperQueryGenerator generateWrapperQuery (WrapperReference wrapperReference, WrapperQueryInfo wqc)
    throws LeSelectException{
        // The build generator is produced before the probe generator, and both share the same
        // wrapperReference and wqc.
        WrapperQueryGenerator g1 = build_plan.generateWrapperQuery(wrapperReference, wqc);
        WrapperQueryGenerator g2 = probe_plan.generateWrapperQuery(wrapperReference, wqc);
        WrapperQueryGenerator g = WrapperQueryGenerator.join(wrapperReference, g1,g2, wqc, queryContext);
        // Receives buildColumnCount along with both key arrays and both type arrays, so the probe
        // keys can be located after the build columns in the joined row.
        g.addCondition(buildColumnCount, keysIndex1, leftTypes, keysIndex2, rightTypes, wqc);
        return addProjection(g);
    }

    protected final void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent, boolean displayId) {
            int newIndentation = indentation+2;
        StringBuffer indentStr = new StringBuffer();
        String commaStr;

        if ( doIndent ) {
            indentStr.append("\n");
            for (int indexSpaces = newIndentation; indexSpaces > 0; indexSpaces--)
            indentStr.append (" ");
        }

        if ( doIndent)
            commaStr = "," + indentStr.toString();
        else
            commaStr = ", ";

        outBuffer.append(getOptreeName("hashjoin", displayId));
        outBuffer.append("(");
        outBuffer.append(indentStr);

        // Serialize the build subtree.
        build_plan.toIndentedString(outBuffer, newIndentation, doIndent, displayId);
        outBuffer.append(commaStr);

        // Serialize the probe subtree.
        probe_plan.toIndentedString(outBuffer, newIndentation, doIndent, displayId);

        outBuffer.append(commaStr);

        // One name count per child, build first, so the names cover the joined layout in the same
        // order as the output types.
        int[] sizes = new int [2];
        sizes[0] = build_plan.getOutputTypes().length;
        sizes[1] = probe_plan.getOutputTypes().length;
        outBuffer.append(genCondition (getVariableNames (sizes)));

        appendColumnsToRetain(outBuffer, commaStr);

        outBuffer.append(")");
    }

    private String genCondition (String [] varNames) {
        StringBuffer sb = new StringBuffer();
        // The loop runs over keysIndex1.length, so keysIndex2 must have at least as many entries.
        for (int i=0; i<keysIndex1.length; i++) {
            if (i>0) sb.append(" AND ");

              // Probe keys are shifted by buildColumnCount. For example, with 3 build columns, key
              // pair (1, 0) prints the name at position 1 equal to the name at position 3.
              sb
                .append(varNames[keysIndex1[i]])
                .append(" = ")
                .append(varNames[buildColumnCount+keysIndex2[i]]);

        }
        return sb.toString();
    }

    public int toDotString (StringBuffer sb, int nodeCount) {
        sb
          .append(nodeCount)
          .append("  [label=\"HashJoin\\n");
        // The dot labels show the keys relative to each input, as r0[i] for build and r1[j] for
        // probe, without the offset.
        for (int i=0; i<keysIndex1.length;i++) {
            if (i>0) sb.append(" AND ");

              sb
                 .append("r0[" + keysIndex1[i] + "]")
                 .append(" = ")
                 .append("r1[" + keysIndex2[i] + "]");
        }

        sb.append("\", shape=diamond, color=orchid, style=filled, peripheries=2, distortion=0.4, fontcolor=white, fontname=Arial];\n");

        // The build subtree is numbered from nodeCount+1. The probe subtree starts at the build's
        // next free id, and each gets an edge from this node. For example, nodeCount 1 with
        // single-node children gives nodes 2 and 3, edges 1 -> 2 and 1 -> 3, and returns 4.
        int afterLeft = build_plan.toDotString(sb, nodeCount+1);
        sb
          .append(nodeCount)
          .append(" -> ")
          .append(nodeCount+1)
          .append(";\n");
        int afterRight = probe_plan.toDotString(sb, afterLeft);
        sb
          .append(nodeCount)
          .append(" -> ")
          .append(afterLeft)
          .append(";\n");

        return afterRight;
    }

}
