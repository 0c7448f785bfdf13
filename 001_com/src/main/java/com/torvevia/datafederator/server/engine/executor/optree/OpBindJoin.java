/*
 * Builds the plan-tree node for a bind join between a left subtree and a right subtree tied to a
 * named source. The constructor resolves the source through the session's metadata and checks each
 * left key index against the left child's column count. It rejects any retained type-5 left column
 * that is also a key. It then builds the output type as all left columns followed by all right
 * columns, narrowed to the retained columns. genPlan later turns both children into plans and
 * hands them to the factory with the source, keys and columns, while close and toString recurse
 * into both children.
 */
package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.QuerySession;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.server.metadata.Source;
import com.sap.tracelog.TraceLog;

public class OpBindJoin extends OpNode
{
    private OpNode onLeft;
    private OpNode onRight;
    /**
     * Indexes of the left child's columns used as join keys; each must be below the left column
     * count.
     */
    private int[]  leftKeys;
    /** Can be null */
    private int[]  columns;
    private OpType projectedType;
    private Source source;

    public OpBindJoin(QuerySession session, OpNode onLeft,  String source, OpNode onRight, int[] leftKeys, int[] columnsToRetain)
                                                                                                                                   throws LeSelectException
    {
        super();
        TraceLog.S("Creating");
        this.onLeft = onLeft;
        // The source name is resolved to a Source for this session, which genPlan passes to the
        // factory and toString prints.
        this.source = MetaDataManager.getInstance().getDatabaseMetaData(session).getCatalogSession(source);

        // Both children are stored before the checks below so that close() can release them when a
        // check throws.
        this.onRight = onRight;
        this.leftKeys = leftKeys;
        this.columns = columnsToRetain;

        OpType leftType = onLeft.getType();
        OpType rightType = onRight.getType();
        
        //Compute resulting type
        int leftCount = leftType.getColumnCount();
        int rightCount = rightType.getColumnCount();
        //Check keys
        for (int i = 0; i < leftKeys.length; i++)
        {
            if (leftKeys[i] >= leftCount)
            {
                // Close both children before failing, since the caller gets no node that could
                // close them later.
                close();
                throw new OpTreeException("Key out of range: c" + leftKeys[i]);
            }
        }
        //Check that binary (type 5) key columns are not in the result.
        if(columnsToRetain == null)
        {
            // With no retained list, every left column is checked.
            for(int i = 0; i < leftCount; i++)
            { 
                int col = i;
                if(leftType.getColumnType(col) == 5)
                {
                    for (int j = 0; j < leftKeys.length; j++)
                    {
                        if(leftKeys[j] == col)
                        {
                            close();
                            throw new OpTreeException(" Binary column " + col + " is a key and is present in result");
                        }
                     }            
                }
            }
        }
        else
        {
            for(int i = 0; i < columnsToRetain.length; i++)
            { 
                int col = columnsToRetain[i];
                // Retained indexes address the combined output, so an index at or above the left
                // column count names a right column and is not checked here; with 3 left and 2
                // right columns, index 4 is right column 1.
                if(col < leftType.getColumnCount() &&  (leftType.getColumnType(col) == 5))
                {
                    for (int j = 0; j < leftKeys.length; j++)
                    {
                        if(leftKeys[j] == col)
                        {
                            close();
                            throw new OpTreeException(" Binary column " + col + " is a key and is present in result") ;
                        }
                     }            
                }
            }
        }
        // For 3 left and 2 right columns, the type has 5 slots and right column 0 lands at slot 3.
        OpType type = new OpType(leftCount + rightCount);
        //the first leftCount columns will be from the left table.
        for (int i = 0; i < leftCount; i++)
        {
            type.set(i, leftType.getColumnType(i), leftType.getColumnSize(i), leftType.getScale(i), leftType.getColumnTable(i));
        }
        //All the remaining columns.
        for (int i = 0; i < rightCount; i++)
        {
            type.set(i + leftCount, rightType.getColumnType(i), rightType.getColumnSize(i), rightType.getScale(i), rightType.getColumnTable(i));
        }
        // Narrow the combined type to the retained columns; getType returns this result.
        projectedType = type.createProjectedType(columns);
    }

    public OpType getType()
    {
        return projectedType;
    }

    public QueryPlan genPlan(QueryPlanFactory qpFactory) throws LeSelectException
    {
        QueryPlan leftPlan = onLeft.genPlan(qpFactory);
        QueryPlan rightPlan = onRight.genPlan(qpFactory);
        // Both children are planned first, left before right, and the factory builds the
        // executable bind join from those plans.
        return qpFactory.genExecutableBindJoin(leftPlan, source, rightPlan, leftKeys, columns);
    }

    public void close()
    {
        onLeft.close();
        onRight.close();
    }

    public void toString(StringBuffer sb, String prefix, String indentStr)
    {
        String indentedPrefix = prefix + indentStr;

        sb.append(prefix + "bindjoin(\n");
        onLeft.toString(sb, indentedPrefix, indentStr);
        sb.append(",\n" + indentedPrefix + "{");

        // Keys render with a comma only between entries, so keys 0 and 2 print as {c0, c2}.
        for (int i = 0; i < leftKeys.length; i++)
        {
            if (i > 0)
            {
                sb.append(", ");
            }
            sb.append("c" + leftKeys[i]);
        }

        sb.append("},\n");
        sb.append(indentedPrefix + "\"");
        sb.append(source.toString());
        sb.append("\",\n");
        
        onRight.toString(sb, indentedPrefix, indentStr);
        appendColumnsToRetain(sb, ",\n" + indentedPrefix, columns);
        sb.append("\n" + prefix + ")");
    }  
}
