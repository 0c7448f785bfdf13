/*
 * Holds a parsed operator tree together with its query session and a result type built from the
 * tree and the given column names. Closing the query traces it and then closes the tree's root
 * node. toString renders the tree inside an optree(...) wrapper, followed by the column names in
 * braces.
 */
package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.OpTreeQuery;
import com.torvevia.datafederator.server.engine.QuerySession;
import com.torvevia.datafederator.server.engine.ResultType;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

public class OpTreeQueryImpl implements OpTreeQuery
{
    private QuerySession session;

    private OpNode opNode;

    private OpResultType resultType;

    OpTreeQueryImpl( QuerySession session, OpNode opTree, String[] columnNames ) throws LeSelectException
    {
        this.session = session;
        this.opNode = opTree;
        this.resultType = new OpResultType( opTree, columnNames );
    }

    public OpNode getOpTree()
    {
        return opNode;
    }

    public ResultType getResultType()
    {
        return resultType;
    }

    public void close()
    {
        // The whole tree text is built by toString for this trace on every close.
        TraceLog.S( "Query " + toString() + " is being closed" );
        opNode.close();
    }

    public QuerySession getQuerySession()
    {
        return session;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( "\noptree(\n" );
        // The starting prefix and the per-level indent are both four spaces, so children nest at
        // eight, twelve and so on.
        opNode.toString( sb, "    ", "    " );
        sb.append( ",\n    {" );
        for (int i = 0; i < resultType.getColumnCount(); i++)
        {
            if (i > 0)
                sb.append( ", " );
            sb.append( "\"" + resultType.getColumnName( i ) + "\"" );
        }
        sb.append( "}\n);" );
        return sb.toString();
    }
}
