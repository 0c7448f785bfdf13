/*
 * Wraps an input subtree in a caching operator. The constructor narrows the input's type to the
 * retained columns, genPlan plans the input and asks the factory for an executable cache carrying
 * the synchronized flag, and close and toString recurse into the input.
 */
package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

/**
 * The Cache Operator is used to create the execution tree for caching data.
 * 
 */

public class OpCache extends OpNode
{

    private OpType projectedType;
    private OpNode inputNode;
    private int[]  columns;
    private boolean isSynchronized = false;

    public OpCache(OpNode on, int[] columns, boolean isSync) throws LeSelectException
    {
        super();
        // Building the trace message is skipped unless tracing would record it.
        if (TraceLog.S.wouldTrace())
        {
            TraceLog.S("Creating OpCache synchronized="+isSync);
        }
        inputNode = on;
        this.columns = columns;
        isSynchronized=isSync;
        projectedType = inputNode.getType().createProjectedType(columns);
    }

    public OpType getType()
    {
        return projectedType;
    }

    public QueryPlan genPlan(QueryPlanFactory qpFactory) throws LeSelectException
    {
        // Only an executable cache is ever generated; isSynchronized is passed through unchanged.
        return qpFactory.genExecutableCache(inputNode.genPlan(qpFactory), columns, isSynchronized);
    }

    public void close()
    {
        inputNode.close();
    }

    public void toString(StringBuffer sb, String prefix, String indentStr)
    {
        String indentedPrefix = prefix + indentStr;
        // The flag shows up only as the sync_cache or cache label.
        if(isSynchronized)
        {
            sb.append(prefix).append("sync_cache(\n");
        }
        else
        {
            sb.append(prefix).append("cache(\n");
        }

        inputNode.toString(sb, indentedPrefix, indentStr);

        sb.append(",\n");
        appendColumnsToRetain(sb, ",\n" + indentedPrefix, columns);
        sb.append(prefix).append(")");
    }
}
