/*
 * Describes an operator that appends computed expression columns to an optional input subtree. The
 * constructor copies the expressions into an array and builds the output type as the input columns
 * followed by one column per expression. Each expression's size and scale are derived from the
 * input's sizes and scales, and the type is then narrowed to the retained columns. genPlan chooses
 * the submitable or executable factory form and passes null when there is no input; close and
 * toString skip the input when it is null.
 */
package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.Vector;

public class OpEvaluate extends OpNode
{

    private OpNode               on;
    private OpType               projectedType;
    private ExpressionTree[]     eTree;
    /** Can be null */
    private int[]                columns;
    private boolean              isSubmitable;

    public OpEvaluate(OpNode on, Vector expTree, boolean isSubmitable, int[] columns) throws LeSelectException
    {
        super();
        eTree = new ExpressionTree[expTree.size()];
        this.on = on;
        this.isSubmitable = isSubmitable;
        this.columns = columns;
        // The vector's elements must be ExpressionTree instances, or copyInto throws an
        // ArrayStoreException.
        expTree.copyInto(eTree);

        OpType type;
        int inCols;
        int[] inputSizes;
        int[] inputScales;

        if (on != null)
        {
            OpType incomingType = on.getType();
            inCols = incomingType.getColumnCount();

            // With 2 input columns and 3 expressions, the type has 5 columns, with the expressions
            // at positions 2, 3 and 4.
            int cols = inCols + eTree.length;
            type = new OpType(cols);

            inputSizes = new int[inCols];
            inputScales = new int[inCols];
            for (int i = 0; i < inCols; i++)
            {
                inputSizes[i] = incomingType.getColumnSize(i);
                inputScales[i] = incomingType.getScale(i);
                type.set(i, incomingType.getColumnType(i), inputSizes[i], inputScales[i], incomingType.getColumnTable(i));
            }
        }
        else
        {
            // No input: only the evaluated columns
            inCols = 0;
            type = new OpType(eTree.length);
            // Empty arrays let each expression compute its size and scale with no input columns.
            inputSizes = new int[0];
            inputScales = new int[0];
        }

        for (int i = 0; i < eTree.length; i++)
        {
            // Expression columns carry no source table, so null is passed as the table.
            type.set(inCols + i, eTree[i].getOutputType(), eTree[i].getOutputSize(inputSizes, inputScales), eTree[i]
                    .getOutputScale(inputSizes, inputScales), null);
        }

        projectedType = type.createProjectedType(columns);
    }

    public OpType getType()
    {
        return projectedType;
    }

    public QueryPlan genPlan(QueryPlanFactory qpFactory) throws LeSelectException
    {
        if (isSubmitable)
        {
            if (on != null)
            {
                return qpFactory.genSubmitableEvaluate(on.genPlan(qpFactory), eTree, columns);
            }
            return qpFactory.genSubmitableEvaluate(null, eTree, columns);
        }
        if (on != null)
        {
            return qpFactory.genExecutableEvaluate(on.genPlan(qpFactory), eTree, columns);
        }
        return qpFactory.genExecutableEvaluate(null, eTree, columns);
    }

    public void close()
    {
        if (on != null)
        {
            on.close();
        }
    }

    public void toString(StringBuffer sb, String prefix, String indentStr)
    {
        String indentedPrefix = prefix + indentStr;

        sb.append(prefix + "evaluate(\n");

        if (on != null)
        {
            on.toString(sb, indentedPrefix, indentStr);
            sb.append(",\n");
        }
        // Expressions are rendered with variable names for the input's column count, or for 0
        // columns when there is no input.
        int size;
        if (on == null)
        {
            size = 0;
        }
        else
        {
            size = on.getType().getColumnCount();
        }

        for (int i = 0; i < eTree.length; i++)
        {
            if (i > 0)
            {
                sb.append(",\n");
            }
            sb.append(indentedPrefix);
            sb.append(eTree[i].toString(getVariableNames(size)));
        }

        appendColumnsToRetain(sb, ",\n" + indentedPrefix, columns);
        sb.append("\n" + prefix + ")");
    }
}
