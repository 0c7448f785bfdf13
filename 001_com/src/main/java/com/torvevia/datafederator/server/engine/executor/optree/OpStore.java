/*
 * Wraps a child operator node so that its output, cut down to chosen column indexes, is stored.
 * The narrowed row type is computed once at construction. Plan generation is handed to the factory
 * together with the child's plan. The node prints itself as vstore, sync_store or store.
 */
package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

/**
 * Represents a STORE operation in SQL-like syntax. Store the result of the
 * executing a query into a table.
 *
 */
public class OpStore extends OpNode
{
    private OpType projectedType;

    private OpNode inputNode;

    private int[] columns;

    private boolean isVirtual = false;
    private boolean isSynchronized = false;
    public OpStore( OpNode on, int[] columns, boolean isVirtual, boolean isSynchronized ) throws LeSelectException
    {
        if (TraceLog.S.wouldTrace())
        {
            TraceLog.S("Creating OpStore virtual=" + isVirtual + ", synchronized=" + isSynchronized);
        }

        this.inputNode = on;
        this.columns = columns;
        this.isVirtual = isVirtual;
        this.isSynchronized = isSynchronized;

        // The projection is computed eagerly so getType cannot fail later; a null columns array
        // keeps the input type unchanged, and an index past the input's column count throws
        // OpTreeException here.
        this.projectedType = inputNode.getType().createProjectedType( columns );
    }

    public OpType getType()
    {
        return projectedType;
    }

    public QueryPlan genPlan( QueryPlanFactory qpFactory ) throws LeSelectException
    {
        // The child plan is generated first and passed in, so plans are built bottom-up.
        return qpFactory.genExecutableStore( inputNode.genPlan( qpFactory ), columns, isVirtual, isSynchronized );
    }

    public void close()
    {
        inputNode.close();
    }

    public void toString( StringBuffer sb, String prefix, String indentStr )
    {
        String indentedPrefix = prefix + indentStr;

        // The virtual flag is checked first, so a node with both flags set prints as vstore.
        if (isVirtual)
        {
            sb.append( prefix ).append( "vstore(\n" );
        }
        else
        {
            if (isSynchronized)
            {
                sb.append( prefix ).append( "sync_store(\n" );
            }
            else
            {
                sb.append( prefix ).append( "store(\n" );
            }
        }
        inputNode.toString( sb, indentedPrefix, indentStr );
        sb.append( ",\n" );

        appendColumnsToRetain( sb, ",\n" + indentedPrefix, columns );

        sb.append( prefix ).append( ")" );
    }
}
