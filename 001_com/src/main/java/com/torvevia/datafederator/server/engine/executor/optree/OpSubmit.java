package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.QueryParameterSet;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.QuerySession;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.server.metadata.Source;

/**
 * Represents a SUBMIT operation in SQL-like syntax. Modifies data in a source
 * based on what is returned by an operation processing data located into the
 * MultiAccess database. A synchronous call to a source involving data located
 * into MultiAccess database, based on data returned by an operator start. The
 * difference between `submit' and `async_submit' is that `submit' waits for the
 * result from the source before returning while `async_submit' does not wait
 * and lets one submit several requests to multiple sources.
 *
 */
public class OpSubmit extends OpNode
{
    private Source source;

    private boolean isSync;

    private OpNode on;

    private OpType projectedType;

    private int[] paramIndex;
    
    int[] columnsToRetain;

    private QueryParameterSet parameters;

    public OpSubmit( QuerySession session, String source, boolean isSync, OpNode on, QueryParameterSet parameters,
            int[] paramIndex, int[] columnsToRetain ) throws LeSelectException
    {
        // The source name is resolved against the session's catalog here, so a lookup failure
        // surfaces when the node is built, not when it is planned.
        this.source = MetaDataManager.getInstance().getDatabaseMetaData( session ).getCatalogSession( source );
        this.isSync = isSync;
        this.on = on;
        this.parameters = parameters;
        this.paramIndex = paramIndex;
        this.columnsToRetain = columnsToRetain;
        // Projection is checked at construction; a column index past the input's column count
        // throws here.
        projectedType = on.getType().createProjectedType( columnsToRetain );
    }

    public OpSubmit( QuerySession session, String source, OpNode on, QueryParameterSet parameters, int[] paramIndex,
            int[] columnsToRetain ) throws LeSelectException
    {
        // Without an explicit flag the submit is synchronous.
        this( session, source, true, on, parameters, paramIndex, columnsToRetain );
    }

    public OpType getType()
    {
        return projectedType;
    }

    public QueryPlan genPlan( QueryPlanFactory qpFactory ) throws LeSelectException
    {
        // Sync and async differ only in which factory method builds the plan; both take the same
        // arguments.
        if (isSync)
        {
            return qpFactory.genExecutableSubmit( source, on.genPlan( qpFactory ), parameters, paramIndex,
                    columnsToRetain );
        }
        // if async
        else
        {
            return qpFactory.genExecutableAsyncSubmit( source, on.genPlan( qpFactory ), parameters, paramIndex,
                    columnsToRetain );
        }
    }

    public void close()
    {
        on.close();
    }

    public void toString( StringBuffer sb, String prefix, String indentStr )
    {
        String indentedPrefix = prefix + indentStr;
        String name = null;
        if (isSync)
        {
            name = "submit";
        }
        else
        {
            name = "async_submit";
        }
        sb.append( prefix );
        sb.append( name );
        // The source is printed with its own toString inside double quotes, with no escaping of
        // any quotes it contains.
        sb.append( "(\n" + indentedPrefix + "\""
                + source + "\",\n" );
        on.toString( sb, indentedPrefix, indentStr );
        appendColumnsToRetain( sb, ",\n"
                + indentedPrefix, columnsToRetain );
        // With no parameter indices the bracketed list is left out entirely; an empty array still
        // prints "[]".
        if (paramIndex != null)
        {
            sb.append( ",\n" );
            sb.append( indentedPrefix ).append( "[" );
            for (int i = 0; i < paramIndex.length; i++)
            {
                if (i > 0)
                    sb.append( ", " );
                // Each index prints with a "p" prefix, e.g. {0, 2} gives "[p0, p2]".
                sb.append( "p" + paramIndex[i] );
            }
            sb.append( "]" );
        }
        sb.append( "\n" + prefix + ")" );
    }
}
