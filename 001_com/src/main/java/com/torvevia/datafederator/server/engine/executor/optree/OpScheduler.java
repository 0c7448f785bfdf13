/*
 * Wraps a child node in an executable scheduler plan and projects the child's type onto the
 * retained columns; closing and printing go straight through to the child.
 */
package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

public class OpScheduler extends OpNode
{
    private OpNode on;
    int[] columnsToRetain;

    private OpType projectedType;

    public OpScheduler( OpNode on, int[] columnsToRetain ) throws LeSelectException
    {
	this.on = on;
	this.columnsToRetain = columnsToRetain;
	// The child's type must accept the index list. The projected type is computed once here and
	// returned by getType.
	this.projectedType = on.getType().createProjectedType( columnsToRetain );

    }

    @Override
    public void close()
    {
	on.close();

    }

    @Override
    public QueryPlan genPlan( QueryPlanFactory qpFactory ) throws LeSelectException
    {
	// The child's plan is generated first and handed, with the retained columns, to the scheduler
	// factory method.
	return qpFactory.genExecutableScheduler( on.genPlan( qpFactory ), columnsToRetain );
    }

    @Override
    public OpType getType()
    {
	return projectedType;
    }

    @Override
    public void toString( StringBuffer sb, String prefix, String indentStr )
    {
	final String indentedPrefix = prefix + indentStr;
	sb.append( prefix + "scheduler(\n" );
	on.toString( sb, indentedPrefix, indentStr );
	appendColumnsToRetain( sb, ",\n" + indentedPrefix, columnsToRetain );
	sb.append( "\n" + prefix + ")" );
    }

}
