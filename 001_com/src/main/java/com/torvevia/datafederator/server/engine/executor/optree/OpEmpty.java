/*
 * Wraps one input subtree, and its output type is the input's type narrowed to the retained
 * columns. genPlan plans the input and asks the factory for a submitable or executable empty
 * operator, depending on isSubmitable. close and toString recurse into the input.
 */
package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

/**
 * The empty Operator is used to know if its input is empty.
 * 
 */

public class OpEmpty extends OpNode
{

    private OpType projectedType;
    private OpNode inputNode;
    private boolean    isSubmitable;
    private int[]      columns;
    

    public OpEmpty(OpNode on, boolean isSubmitable, int[] columns) throws LeSelectException
    {
        super();
        TraceLog.S("Creating OpEmpty");
        inputNode = on;
        this.columns = columns;
        // Chooses between genSubmitableEmpty and genExecutableEmpty in genPlan.
        this.isSubmitable = isSubmitable;

        projectedType = inputNode.getType().createProjectedType(columns);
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
            return qpFactory.genSubmitableEmpty(inputNode.genPlan(qpFactory), columns);
        }
        return qpFactory.genExecutableEmpty(inputNode.genPlan(qpFactory), columns);
    }

    public void close()
    {
        inputNode.close();
    }

    public void toString(StringBuffer sb, String prefix, String indentStr)
    {
        String indentedPrefix = prefix + indentStr;

        // Renders as empty( followed by the input subtree and then the retained columns.
        sb.append(prefix).append("empty(\n");

        inputNode.toString(sb, indentedPrefix, indentStr);

        sb.append(",\n");
        appendColumnsToRetain(sb, ",\n" + indentedPrefix, columns);
        sb.append(prefix).append(")");
    }
}
