/*
 * Describes a filter over one child subtree using a condition tree. Filtering adds no columns, so
 * the output type is the child's type narrowed to the retained columns. genPlan chooses the
 * submitable or executable factory form, and close and toString recurse into the child.
 */
package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

public class OpFilter extends OpNode
{

    private ExpressionTree eTree;
    private OpNode         on;
    private OpType         projectedType;
    /** if null then no column is filtered */
    private int[]          columns;
    private boolean        isSubmitable;
    private boolean isHaving;

    public OpFilter(OpNode on, ExpressionTree expTree, boolean isSubmitable, int[] columns, boolean isHaving) throws LeSelectException
    {
        super();
        eTree = expTree;
        this.on = on;
        this.isSubmitable = isSubmitable;
        this.columns = columns;
        this.isHaving = isHaving;
        projectedType = on.getType().createProjectedType(columns);
    }

    public OpType getType()
    {
        return projectedType;
    }

    public QueryPlan genPlan(QueryPlanFactory qpFactory) throws LeSelectException
    {
        if (isSubmitable)
        {
            // Only the submitable form receives isHaving; the executable form is built without it.
            return qpFactory.genSubmitableFilter(on.genPlan(qpFactory), eTree, columns, isHaving);
        }
        return qpFactory.genExecutableFilter(on.genPlan(qpFactory), eTree, columns);
    }

    public void close()
    {
        on.close();
    }

    public void toString(StringBuffer sb, String prefix, String indentStr)
    {
        String indentedPrefix = prefix + indentStr;

        sb.append(prefix + "filter(\n");
        on.toString(sb, indentedPrefix, indentStr);
        int size = on.getType().getColumnCount();
        // The condition is printed with variable names sized to the child's column count.
        sb.append(",\n" + indentedPrefix + eTree.toString(getVariableNames(size)));
        appendColumnsToRetain(sb, ",\n" + indentedPrefix, columns);
        // The flag is appended, as true, only for a having filter, so ordinary filters print
        // nothing extra.
        if(isHaving){
            sb.append(",\n" + indentedPrefix);
            sb.append(isHaving);    
        }
        sb.append("\n" + prefix + ")");
    }

}
