/*
 * Describes an operator that sends a child node's output to a named source as an update, keeping
 * only the chosen columns. The source name is resolved through the metadata manager's catalog
 * session for the given query session at construction, before any plan is built. The output type
 * is the child's type projected to columnsToRetain; a null array keeps every column.
 */
package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.QuerySession;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.server.metadata.Source;

/**
 * Represents submit update operation in SQL-like syntax.
 * Update the database to which an operator query was submitted with the 
 * result of that query.
 *
 */
public class OpSubmitUpdate extends OpNode
{
    private OpType projectedType;

    protected Source source;

    private OpNode on;
    
    private int[] columnsToRetain;

    /**
     * Package-private, so these nodes can only be built from within this package.
     */
    OpSubmitUpdate( QuerySession session, String source, OpNode on, int[] columnsToRetain ) throws LeSelectException
    {
        this.source = MetaDataManager.getInstance().getDatabaseMetaData( session ).getCatalogSession( source );
        this.on = on;
        this.columnsToRetain = columnsToRetain;
        projectedType = on.getType().createProjectedType( columnsToRetain );
    }

    public OpType getType()
    {
        return projectedType;
    }

    public QueryPlan genPlan( QueryPlanFactory qpFactory ) throws LeSelectException
    {
        return qpFactory.genExecutableSubmitUpdate( source, on.genPlan( qpFactory ), columnsToRetain );
    }

    public void close()
    {
        on.close();
    }

    public void toString( StringBuffer sb, String prefix, String indentStr )
    {
        String indentedPrefix = prefix + indentStr;
        String name = "submit_update";
        sb.append( prefix );
        sb.append( name );
        // The source is printed through its own toString inside double quotes. The child follows,
        // indented one level, then the retained columns, then the closing parenthesis at the
        // caller's prefix.
        sb.append( "(\n" + indentedPrefix + "\""
                + source + "\",\n" );
        on.toString( sb, indentedPrefix, indentStr );
        appendColumnsToRetain( sb, ",\n"
                + indentedPrefix, columnsToRetain );
        sb.append( "\n" + prefix + ")" );
    }
}
