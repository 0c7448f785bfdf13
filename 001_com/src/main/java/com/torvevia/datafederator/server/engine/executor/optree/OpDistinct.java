/*
 * Describes a distinct operator over one child subtree. The constructor narrows the child's type
 * to the retained columns, checks each distinct key index against the child's column count, and
 * records that column's type in conversionTypes. genPlan picks the submitable or executable
 * factory form from isSubmitable, and only the executable form receives the recorded types and
 * collations. close and toString recurse into the child.
 */
package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

public class OpDistinct extends OpNode
{
    private OpNode     on;
    private OpType     projectedType;
    /**
     * Selects the submitable factory form over the executable one in genPlan.
     */
    private boolean    isSubmitable;
    /** Can be null */
    private int[]      columns;
    /** Doesn't need to be all the columns */
    private int[]      columnsIndex;
    /** Cannot be null */
    private int[]      conversionTypes;
    /** Cannot be null */
    private Collation[] collations;

    public OpDistinct(OpNode on, boolean isSubmitable, int[] columnsIndex, Collation[] collations, int[] columns)
                                                                                                                 throws LeSelectException
    {
        super();
        this.on = on;
        this.isSubmitable = isSubmitable;
        this.columns = columns;
        this.columnsIndex = columnsIndex;
        this.collations = collations;
        // Sized to the distinct keys, with one slot per entry of columnsIndex, in the same order.
        this.conversionTypes = new int[columnsIndex.length];

        //projected type is the child one's but keeping only asked columns if needed
        projectedType = on.getType().createProjectedType(columns);

        //checks on columns
        for (int i = 0; i < columnsIndex.length; i++)
        {
            int col1 = columnsIndex[i];

            if (col1 >= on.getType().getColumnCount())
            {
                // Release the child before failing, since no node is returned that could close it.
                close();
                throw new LeSelectException("Invalid column r0.c" + col1 + " in distinct");
            }
            // With keys {2, 0}, slot 0 holds the type of child column 2 and slot 1 holds the type
            // of column 0.
            conversionTypes[i] = on.getType().getColumnType(col1);
        }
        int oc = on.getType().getColumnCount();

        OpType type = new OpType(oc);
        OpType onType = on.getType();
        for (int i = 0; i < oc; i++)
        {
            type.set(i, onType.getColumnType(i), onType.getColumnSize(i), onType.getScale(i), onType.getColumnTable(i));
        }
    }

    public OpType getType()
    {
        return projectedType;
    }

    public QueryPlan genPlan(QueryPlanFactory qpFactory) throws LeSelectException
    {
        // Gen the Operator depending on asked location
        if (isSubmitable)
        {
            // The submitable form gets neither conversion types nor collations.
            return qpFactory.genSubmitableDistinct(on.genPlan(qpFactory), columnsIndex, columns);
        }
        return qpFactory.genExecutableDistinct(on.genPlan(qpFactory), columnsIndex, conversionTypes, collations, columns);
    }

    public void close()
    {
        on.close();
    }

    //appends a string like c1 AND c2 AND c4
    private void appendColumnsIndex(StringBuffer sb)
    {
        // The separator is written only between entries, so an empty index array appends nothing.
        for (int i = 0; i < columnsIndex.length; i++)
        {
            sb.append("c");
            sb.append(columnsIndex[i]);
            if (i < columnsIndex.length - 1)
            {
                sb.append(" AND ");
            }
        }
    }

    public void toString(StringBuffer sb, String prefix, String indentStr)
    {
        String indentedPrefix = prefix + indentStr;

        sb.append(prefix + "distinct(\n");
        on.toString(sb, indentedPrefix, indentStr);
        sb.append(",\n");

        sb.append(indentedPrefix);

        appendColumnsIndex(sb);

        appendColumnsToRetain(sb, ",\n" + indentedPrefix, columns);
        sb.append("\n" + prefix + ")");
    }
}
