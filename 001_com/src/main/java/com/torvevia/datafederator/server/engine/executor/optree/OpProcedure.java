/*
 * Leaf plan node for a procedure call: both its plan and its output type come from the procedure's
 * signature, and it has no children to close.
 */
package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.Procedure;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

public class OpProcedure extends OpNode
{
    Procedure procedure;

    public OpProcedure( Procedure proc )
    {
	procedure = proc;
    }

    @Override
    public void close()
    {
    }

    @Override
    public QueryPlan genPlan( QueryPlanFactory qpFactory ) throws LeSelectException
    {

	// The factory receives the signature together with the argument values held by the procedure.
	return qpFactory.getExecutableProcedure( procedure.getSignature(), procedure.getArguments() );
    }

    @Override
    public OpType getType()
    {
	ProcedureSignature signature      = procedure.getSignature();
	// A new OpType is built on each call, one column per signature output with its type, size and
	// scale; no source table is attached, so that slot is null.
	OpType             types          = new OpType( signature.getOutputColumnCount() );
	for ( int i  = 0; i < signature.getOutputColumnCount(); i++ ) {

	    types.set( i, signature.getOutputType(i), signature.getOutputColumnSize(i),
		    signature.getOutputColumnScale(i) ,null);
	}
	return types;
    }

    @Override
    public void toString( StringBuffer sb, String prefix, String indentStr )
    {
	String indentedPrefix = prefix + indentStr;
	sb.append( prefix + "proc\n(" );
	sb.append( indentedPrefix );
	sb.append( procedure.toString() );
	sb.append( "\n" + prefix + ")" );
    }

}
