/*
 * Wraps a child node in a projection onto the given column indexes and produces either a
 * submitable or an executable project plan for it.
 */
package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

public class OpProject extends OpNode
{
    private OpNode on;
    private OpType projectedType;
    private boolean isSubmitable;
    private int[] columns;

    public OpProject( OpNode on, boolean isSubmitable, int[] columns ) throws LeSelectException
    {
	this.on = on;

	try
	{
	    this.projectedType = on.getType().createProjectedType( columns );
	}
	catch ( OpTreeException e )
	{
	    on.close();
	    throw e;
	}
	this.isSubmitable = isSubmitable;
	this.columns = columns;
    }

    public OpType getType()
    {
	return projectedType;
    }

    public QueryPlan genPlan( QueryPlanFactory qpFactory ) throws LeSelectException
    {
	// The flag fixed at construction picks which factory method builds the plan; the child's plan
	// is generated first in either case.
	if ( isSubmitable )
	{
	    return qpFactory.genSubmitableProject( on.genPlan( qpFactory ), columns );
	}
	else
	{
	    return qpFactory.genExecutableProject( on.genPlan( qpFactory ), columns );
	}
    }

    public void close()
    {
	on.close();
    }

    public void toString( StringBuffer sb, String prefix, String indentStr )
    {
	final String indentedPrefix = prefix + indentStr;
	sb.append( prefix + "project(\n" );
	on.toString( sb, indentedPrefix, indentStr );
	appendColumnsToRetain( sb, ",\n" + indentedPrefix, columns );
	sb.append( "\n" + prefix + ")" );
    }
}
