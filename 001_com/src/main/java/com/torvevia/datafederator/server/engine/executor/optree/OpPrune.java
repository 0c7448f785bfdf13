/*
 * Plan node that filters a child's rows with an expression tree and keeps a projection of its
 * columns; genPlan always asks the factory for an executable prune built on the child's plan.
 */
package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

public class OpPrune extends OpNode
{

    private ExpressionTree eTree;
    private OpNode on;
    private OpType projectedType;
    private int[] columns;

    public OpPrune( OpNode on, ExpressionTree expTree, int[] columns ) throws LeSelectException
    {
	this.eTree = expTree;
	this.on = on;
	this.columns = columns;
	// The output type is the child's type projected onto columns and is computed once for getType.
	this.projectedType = on.getType().createProjectedType( columns );
    }

    public OpType getType()
    {
	return projectedType;
    }

    public QueryPlan genPlan( QueryPlanFactory qpFactory ) throws LeSelectException
    {
	return qpFactory.genExecutablePrune( on.genPlan( qpFactory ), eTree, columns );
    }

    public void close()
    {
	on.close();
    }

    public void toString( StringBuffer sb, String prefix, String indentStr )
    {
	String indentedPrefix = prefix + indentStr;
	sb.append( prefix + "prune(\n" );
	on.toString( sb, indentedPrefix, indentStr );
	// The expression is printed with variable names for the child's full column count, not for the
	// projected one.
	int size = on.getType().getColumnCount();
	sb.append( ",\n" + indentedPrefix + eTree.toString( getVariableNames( size ) ) );
	appendColumnsToRetain( sb, ",\n" + indentedPrefix, columns );
	sb.append( "\n" + prefix + ")" );
    }
}
