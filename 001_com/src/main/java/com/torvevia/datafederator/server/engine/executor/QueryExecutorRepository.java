/*
 * Keeps the server-wide list of query contexts that are currently executing and reports on them. A
 * query is registered when it starts and unregistered when it ends, and each change is also passed
 * to the ServerInfo monitor, whose history feeds the history table. Lookups and the status,
 * history and statistics tables all read under the instance lock. Before an SQL query is
 * registered, buffer-manager parameters are refreshed if nothing is executing. Status and history
 * share one 24-column row layout built by info: one row per execution of a submitted query, or a
 * single row for a query with none.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.buffer.BufferManagerParameters;
import com.torvevia.datafederator.server.engine.request.RequestHandler;
import com.torvevia.datafederator.server.legacycore.BasicResultSet;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.monitoring.QueryInfo;
import com.torvevia.datafederator.server.monitoring.ServerInfo;
import com.torvevia.datafederator.server.monitoring.SubmitExecutionInfo;
import com.torvevia.datafederator.server.monitoring.SubmitInfo;
import com.sap.tracelog.TraceLog;

import java.sql.Time;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QueryExecutorRepository {

    /**
     * Single shared instance; it stays null until createInstance is called, and later calls to
     * createInstance keep the first instance.
     */
    private static QueryExecutorRepository instance;

    private ServerInfo serverInfo;

    /**
     * Contexts are kept in registration order; a context registered twice appears twice, and each
     * unregisterQuery call removes one occurrence.
     */
    private List<ServerQueryContext> executingQueries = null;

    /**
     * Synchronized on the class so that two concurrent first calls cannot create two instances;
     * the serverInfo passed on any later call is ignored apart from the logged warning.
     */
    public static synchronized QueryExecutorRepository createInstance(ServerInfo serverInfo) {
        if (instance == null) {
            instance = new QueryExecutorRepository(serverInfo);
        } else {
            TraceLog.Warning("Server monitoring already created.");
        }
        return instance;
    }

    /**
     * Not synchronized, and returns null before createInstance has run.
     */
    public static QueryExecutorRepository getInstance() {
        return instance;
    }

    private QueryExecutorRepository(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
        executingQueries = new ArrayList<ServerQueryContext>();
    }

    public synchronized void registerQuery(ServerQueryContext queryContext) throws LeSelectException {
        // The check runs before the add, so the first query to register into an empty list
        // triggers the refresh; query types other than SQL_QUERY never refresh.
        if (queryContext.getQueryInfo().getQueryType() == QueryInfo.QueryType.SQL_QUERY)
            updateMemoryParameters();

        executingQueries.add(queryContext);

        serverInfo.registerQuery(queryContext.getQueryInfo());
    }

    /**
     * The memory parameters should be updated when there is no query being
     * processed
     */
    private synchronized void updateMemoryParameters() throws LeSelectException {

        // The nested synchronized call is allowed because Java monitors are reentrant and the
        // caller already holds this lock.
        if (getExecutingRequests().isEmpty())
            BufferManagerParameters.getInstance().refresh();
    }

    public synchronized void unregisterQuery(ServerQueryContext queryContext) {

        // A context that is not in the list is ignored, so a second unregister of a context
        // registered once does not reach serverInfo again.
        if (executingQueries.contains(queryContext)) {
            executingQueries.remove(queryContext);

            serverInfo.unregisterQuery(queryContext.getQueryInfo());
        }
    }

    /**
     * Linear search that returns the handler of the first context whose id equals queryId, or null
     * when none matches.
     */
    public synchronized RequestHandler getRequester(String queryId) {
        for (ServerQueryContext context : executingQueries) {
            if (context.getQueryID().equals(queryId)) {
                return context.getHandler();
            }
        }
        return null;
    }

    /**
     * Builds a new list with one handler per registered context, in registration order, so callers
     * can iterate it after the lock is released.
     */
    public synchronized List<RequestHandler> getExecutingRequests() {
        ArrayList<RequestHandler> values = new ArrayList<RequestHandler>();
        for (ServerQueryContext context : executingQueries)
        {
            values.add(context.getHandler());
        }
        return values;
    }

    /**
     * List of queries running on the server
     *
     * @return the list of running queries
     */
    public synchronized List<QueryInfo> getExecutingQueryInfos() {
        ArrayList<QueryInfo> values = new ArrayList<QueryInfo>();
        for (ServerQueryContext qc : executingQueries) {
            values.add(qc.getQueryInfo());
        }
        return values;
    }

    @Deprecated
    synchronized LSResultSet status(ServerQueryContext qc) {

        List<String[]> result = new ArrayList<String[]>();
        // Each executing query yields one row per execution of each of its submitted queries. For
        // example, two submits with three and zero executions give three rows, and a query with no
        // executions at all still gets one row holding only its own columns.
        for (Iterator<ServerQueryContext> it = executingQueries.iterator(); it.hasNext();) {
            ServerQueryContext query = it.next();
            QueryInfo queryInfo = query.getQueryInfo();
            List<SubmitInfo> submittedQueries = queryInfo.getSubQueries();

            boolean hasSubmittedQuery = false;
            for (SubmitInfo submit : submittedQueries) {
                for (SubmitExecutionInfo execution : submit.getSubQueries()) {
                    result.add(info(queryInfo, submit, execution));
                    hasSubmittedQuery = true;
                }
            }
            if (hasSubmittedQuery == false) {
                result.add(info(queryInfo, null, null));
            }
        }

        String[][] stringResult = new String[result.size()][];
        // Names and types come from the shared metadata methods, so status and history rows line
        // up column for column.
        return new BasicResultSet(qc, metadataString(), metadataType(), result.toArray(stringResult));
    }

    @Deprecated
    synchronized LSResultSet statistics(ServerQueryContext qc) {
        String[] metadataString = new String[] { "Param", "Value" };
        int[] metadataType = new int[] { Types.VARCHAR, Types.INTEGER };
        String[][] result = new String[][] { { "ExecutingQueries", serverInfo.getNbExecutingQueries() + "" },
                { "ExecutedQueries", serverInfo.getNbExecutingQueries() + "" } };
        return new BasicResultSet(qc, metadataString, metadataType, result);
    }

    /**
     * @see com.torvevia.datafederator.server.engine.QueryExecutor#executorHistoryStatus(ServerQueryContext)
     */
    @Deprecated
    public synchronized LSResultSet history(ServerQueryContext qc) {
        ArrayList<String[]> result = new ArrayList<String[]>();
        // Uses the same row rules as status, but reads the monitor's history instead of the
        // executing list.
        for (QueryInfo queryInfo : serverInfo.getHistoryQueries())
        {
            List<SubmitInfo> submittedQueries = queryInfo.getSubQueries();

            boolean hasSubmittedQuery = false;
            for (SubmitInfo submit : submittedQueries) {
                for (SubmitExecutionInfo execution : submit.getSubQueries()) {
                    result.add(info(queryInfo, submit, execution));
                    hasSubmittedQuery = true;
                }
            }
            if (hasSubmittedQuery == false)
            {
                result.add(info(queryInfo, null, null));
            }

        }
        String[][] stringResult = new String[result.size()][];
        return new BasicResultSet(qc, metadataString(), metadataType(), result.toArray(stringResult));
    }

    @Deprecated
    private static String[] metadataString() {
        // The order must match the indices that info writes: 24 names for positions 0 to 23.
        return new String[] { "Id", "SQL/OpTree", "Username", "UserDefaultSchema", "UserDefaultCatalog", "Status",
                "OptimizerCacheUsed", "NbTuples", "Exception", "StartTime", "ChangeStatusTime", "NbSubmittedQueries",
                "SubmittedQueryConnector", "SubmittedSQL", "SubmittedDFSQL", "SubmittedQueryStatus",
                "SubmittedQueryNbTuples", "SubmittedQueryException", "SubmittedQueryStartTime",
                "SubmittedQueryChangeStatusTime",
                "SubmittedQueryId",
                "SubmittedQueryNbExecutionTimes",
                "SubmittedQueryInstanceID", "SubmittedSQLInstance" };
    }

    @Deprecated
    private static int[] metadataType() {
        // These 24 types pair with metadataString by position; positions 20 to 22 are INTEGER,
        // matching the operator id, execution count and ordinal that info writes.
        return new int[] { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                Types.INTEGER,
                Types.INTEGER,
                Types.INTEGER,
                Types.VARCHAR };
    }

    @Deprecated
    public String[] info(QueryInfo queryInfo, SubmitInfo submitContext, SubmitExecutionInfo executionContext) {
        // The size 24 matches the metadata arrays. Entries that are not assigned stay null, such
        // as the exception columns when there is no exception, and columns 12 to 23 when
        // executionContext is null.
        String[] result = new String[24];

        result[0] = queryInfo.getQueryID();

        result[1] = queryInfo.getQueryText();
        result[2] = queryInfo.getConnection().getUserName();
        result[3] = queryInfo.getConnection().getSchema();
        result[4] = queryInfo.getConnection().getCatalog();
        result[5] = queryInfo.getStatus().toString();
        result[6] = String.valueOf(queryInfo.getOptimizerCacheUsed());
        result[7] = String.valueOf(queryInfo.getNbRows());
        if (queryInfo.getException() != null)
            result[8] = queryInfo.getException().getMessage();
        // Timestamps are rendered through java.sql.Time, whose toString shows only the time of
        // day, without the date.
        result[9] = new java.sql.Time(queryInfo.getStartTimestamp().longValue()).toString();
        result[10] = new java.sql.Time(queryInfo.getLastTimestamp()).toString();
        result[11] = String.valueOf(queryInfo.getNbSubqueries());

        // Submitted-query columns are filled only when there is an execution; submitContext is
        // then dereferenced, so it must be non-null whenever executionContext is.
        if (executionContext != null)
        {
            result[12] = submitContext.getSourceName();
            result[13] = submitContext.getNativeSqlQuery();
            result[14] = submitContext.getDFSqlQuery();
            result[15] = executionContext.getStatusString();
            result[16] = String.valueOf(executionContext.getOutputTupleCount());
            if (executionContext.getException() != null)
                result[17] = executionContext.getException().getMessage();
            result[18] = new java.sql.Time(executionContext.getStartSubmittingTimestamp()).toString();
            result[19] = new java.sql.Time(executionContext.getLastStatusChangeTimestamp()).toString();

            result[20] = String.valueOf(submitContext.getOperatorID());
            // For parameterized submits, columns 21 and 23 hold the submit's execution count and
            // the bound parameters; otherwise both stay null, while the execution ordinal is still
            // reported in either case.
            if (submitContext.isParameterized())
            {
                result[21] = submitContext.getNbExecution() + "";
                result[22] = String.valueOf(executionContext.getExecutionOrdinal());
                result[23] = executionContext.getParametersAsString();

            }
            else
            {
                result[21] = null;
                result[22] = String.valueOf(executionContext.getExecutionOrdinal());
                result[23] = null;
            }

        }
        return result;

    }
}
