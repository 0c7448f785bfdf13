/*
 * Describes a hash join between a build subtree and a probe subtree on pairs of key columns. The
 * constructor checks that both key lists have the same length and that each key index is below its
 * child's column count. It also checks that each pair of key types can be compared for equality,
 * keeping the resulting conversion type for each pair. The output type lists the build columns
 * followed by the probe columns, narrowed to the retained columns. genPlan plans the build child
 * before the probe child and chooses the submitable or executable factory form, while close and
 * toString recurse into both children.
 */
package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.engine.semantic.TypeCheck;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.sap.tracelog.TraceLog;

public class OpHashJoin extends OpNode
{
    private OpType       projectedType;
    /** The sub tree on which the build is operated */
    protected OpNode     onBuild;
    /** The sub tree on which the probe is operated */
    protected OpNode     onProbe;
    /** The first child's keys columns index */
    protected int[]      keysIndex1;
    /** The second child's keys columns index */
    protected int[]      keysIndex2;
    /** If submitable and not executable */
    protected boolean    isSubmitable;
    /** Can be null */
    protected int[]      columns;
    /** Cannot be null */
    protected int[]      conversionTypes;
    /** Cannot be null */
    protected Collation[] collations;

    public OpHashJoin(OpNode onBuild, OpNode onProbe, int[] keysIndex1, int[] keysIndex2, Collation[] collations,
            boolean isSubmitable, int[] columns) throws LeSelectException
    {
        TraceLog.S("Creating OpHashJoin");
        // The children are stored before any check so that close() can release both when a check
        // throws.
        this.onBuild = onBuild;
        this.onProbe = onProbe;
        /*----------------------------------------------------
         *            2 tables field check
         *---------------------------------------------------*/
        if (keysIndex1.length != keysIndex2.length)
        {
            // Key pair i matches keysIndex1[i] with keysIndex2[i], so the two arrays must have
            // equal length.
            close();
            throw new LeSelectException("Number of columns does not match in Hash Join");
        }

        conversionTypes = new int[keysIndex1.length];
        this.collations = collations;
        for (int i = 0; i < keysIndex1.length; i++)
        {
            int col1 = keysIndex1[i];
            int col2 = keysIndex2[i];

            if (col1 >= onBuild.getType().getColumnCount())
            {
                // Release both children before failing, since no node is returned that could close
                // them.
                close();
                throw new LeSelectException("Invalid column r0.c" + col1 + " in Hash Join");
            }

            if (col2 >= onProbe.getType().getColumnCount())
            {
                close();
                throw new LeSelectException("Invalid column r1.c" + col2 + " in Hash Join");
            }

            // Check if type are comparable
            conversionTypes[i] = TypeCheck.binaryTypeConversion(onBuild.getType().getColumnType(col1), ExpressionNode.ExpressionNodeType.EQUAL,
                    onProbe.getType().getColumnType(col2));

            // The code treats -1 as a pair of key types that cannot be compared for equality; any
            // other value is kept and later passed to the executable join.
            if (conversionTypes[i] == -1)
            {
                close();
                throw new LeSelectException("Datatype mismatch in Hash Join, r0.c" + col1 + " and r1.c" + col2);
            }
        }
        /*----------------------------------------------------
         *               post Types
         *---------------------------------------------------*/
        this.keysIndex1 = keysIndex1;
        // The keys are stored only after every pair has passed the checks.
        this.keysIndex2 = keysIndex2;

        this.isSubmitable = isSubmitable;
        this.columns = columns;

        //create the output type of this Operator
        int oc = onBuild.getType().getColumnCount();
        int ic = onProbe.getType().getColumnCount();
        // With 4 build and 3 probe columns, the type has 7 slots and probe column 0 sits at slot
        // 4.
        OpType type = new OpType(oc + ic);
        OpType onBuildType = onBuild.getType();
        OpType onProbeType = onProbe.getType();

        for (int i = 0; i < oc; i++)
        {
            type.set(i, onBuildType.getColumnType(i), onBuildType.getColumnSize(i), onBuildType.getScale(i), onBuildType
                    .getColumnTable(i));
        }
        for (int i = 0; i < ic; i++)
        {
            type.set(i + oc, onProbeType.getColumnType(i), onProbeType.getColumnSize(i), onProbeType.getScale(i), onProbeType
                    .getColumnTable(i));
        }
        projectedType = type.createProjectedType(columns);
    }

    public OpType getType()
    {
        return projectedType;
    }

    public QueryPlan genPlan(QueryPlanFactory qpFactory) throws LeSelectException
    {
        //Gen the Operator depending on asked location
        if (isSubmitable)
        {
            // The submitable form gets neither conversion types nor collations.
            return qpFactory.genSubmitableHashJoin(onBuild.genPlan(qpFactory),
                    onProbe.genPlan(qpFactory), keysIndex1, keysIndex2, columns);
        }
        return qpFactory.genExecutableHashJoin(onBuild.genPlan(qpFactory),
                    onProbe.genPlan(qpFactory), keysIndex1, keysIndex2, conversionTypes, collations, columns);
    }

    public void close()
    {
        onBuild.close();
        onProbe.close();
    }

    protected void appendKeysIndex(StringBuffer sb, int[] keysIndex)
    {
        // Keys 1 and 3 render as {c1, c3}, with a comma only between entries.
        sb.append("{");
        for (int i = 0; i < keysIndex.length; i++)
        {
            sb.append("c");
            sb.append(keysIndex[i]);
            if (i < keysIndex.length - 1)
            {
                sb.append(", ");
            }
        }
        sb.append("}");
    }

    public void toString(StringBuffer sb, String prefix, String indentStr)
    {
        String indentedPrefix = prefix + indentStr;

        sb.append(prefix + "hashjoin(\n");
        onBuild.toString(sb, indentedPrefix, indentStr);
        sb.append(",\n");
        onProbe.toString(sb, indentedPrefix, indentStr);
        sb.append(",\n");

        sb.append(indentedPrefix);
        // Pairs render as r0.c1 = r1.c3, with r0 naming the build child and r1 the probe child,
        // joined by AND.
        for (int i = 0; i < keysIndex1.length; i++)
        {
            if (i > 0)
            {
                sb.append(" AND ");
            }
            sb.append("r0.c" + keysIndex1[i]);
            sb.append(" = ");
            sb.append("r1.c" + keysIndex2[i]);
        }

        appendColumnsToRetain(sb, ",\n" + indentedPrefix, columns);
        sb.append("\n");
        sb.append(prefix + ")");
    }
}
