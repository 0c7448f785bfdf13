package com.torvevia.datafederator.server.engine.request.handler;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.clustermanager.ClusterEvent;
import com.torvevia.datafederator.server.clustermanager.ClusterEventFactory;
import com.torvevia.datafederator.server.clustermanager.ClusterManager;
import com.torvevia.datafederator.server.engine.DDLQuery;
import com.torvevia.datafederator.server.engine.DDLQueryAnalyser;
import com.torvevia.datafederator.server.engine.parsers.ddl.DDLQueryAnalyserImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

/**
 * This class specializes the AbstractHandler in order to process DDL queries.
 */
public class DDLHandler
    extends AbstractDefaultHandler
{
    /** Secured query */
    private String securedQuery;

    /** The DDL query */
    private DDLQuery ddlQuery;

    /**
     * Execute the request, calling internal executeInternal method.
     *
     * @return the LSResultSet resulting by the execution of the request.
     * @throws LeSelectException
     */
    protected LSResultSet executeInternal()
        throws LeSelectException
    {
        // Parsing is lazy and shared with getSecuredQuery, so whichever is called first parses and
        // the other reuses the result.
        if (ddlQuery == null) {
            ddlQuery = parse(getRequest().getQuery());
        }

        if (TraceLog.S.wouldTrace()) {
            // The secured form is logged rather than the raw request text.
            TraceLog.S("Executing DDL query: " + getSecuredQuery());
        }

        LSResultSet resultSet = getQueryEngine().getQueryExecutor().executeDDLQuery(ddlQuery,
                        getQueryContext());

        // if the query produced a cluster event we send invalidate messages
        ClusterEvent event = ddlQuery.getClusterEvent();
        // Only DDL that yields a cluster event tells the other servers to invalidate, and only
        // after it has run successfully.
        if (event != null) {
            ClusterManager.getInstance().propagateInvalidateCommand(ClusterEventFactory
                            .createRequest(event).getRequest());
        }

        return resultSet;
    }

    /**
     * Call DDL parse.
     *
     * @param query : the query to parse
     * @return the analysed DDLQuery
     * @throws LeSelectException : failed to parse the query
     */
    private DDLQuery parse(String query)
        throws LeSelectException
    {
        // ddl parse

        DDLQueryAnalyser analyser = new DDLQueryAnalyserImpl();

        return analyser.analyse(query, getConnection().getConnectionContext());
    }

    /**
     * Return the secured query. If the DDL node as not this function implemented, the request will be used as secured
     * query.
     *
     * @return the secured query
     */
    public String getSecuredQuery()
        throws LeSelectException
    {
        if (ddlQuery == null) {
            ddlQuery = parse(getRequest().getQuery());
        }

        if (securedQuery == null) {
            // The result is cached; the raw request is used when the node returns null.
            securedQuery = ddlQuery.getDDLNode().getSecuredQuery();

            if (securedQuery == null) {
                securedQuery = getRequest().getRequest();
            }
        }

        return securedQuery;
    }
}
