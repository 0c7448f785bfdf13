/*
 * Holds the per-query state of the engine: the query ID and prefix, the connection, the result
 * observer, the plan cursor, a QueryInfo record, and a metadata provider and statistics cache that
 * both share one QuerySession built in the constructor. The request-handler constructor reads the
 * secured query text and request type from the handler and registers the instance with the
 * QueryExecutorRepository, which close() undoes. The start and set methods move the query through
 * its lifecycle via one synchronized setStatus that keeps CANCELING, CANCELED and CLOSED sticky,
 * so a cancel from another thread surfaces as an exception at the next lifecycle step. Equality,
 * hashing and ordering depend only on the query ID.
 */
package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.common.api.RSObserver;
import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.engine.executor.ExecutorParameters;
import com.torvevia.datafederator.server.engine.executor.PlanCursor;
import com.torvevia.datafederator.server.engine.executor.QueryExecutorRepository;
import com.torvevia.datafederator.server.engine.request.RequestHandler;
import com.torvevia.datafederator.server.engine.request.RequestType;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.torvevia.datafederator.server.metadata.MetadataProvider;
import com.torvevia.datafederator.server.metadata.QueryServerMetadataProvider;
import com.torvevia.datafederator.server.metadata.StatisticsProvider;
import com.torvevia.datafederator.server.metadata.statistic.QueryServerStatisticProviderCache;
import com.torvevia.datafederator.server.monitoring.QueryInfo;
import com.torvevia.datafederator.server.monitoring.QueryInfo.QueryStatus;
import com.sap.tracelog.AdminLog;
import com.sap.tracelog.TraceLog;

import java.sql.Timestamp;

/**
 * Implementation for the public interface QueryContext. A QueryContext instance is an object that corresponds to a
 * "query identifier". It is used by the query engine during the query processing to maintain some internal data,
 * references to other objects and other data relevant to a query in a Data Federator Server instance. Furthermore, this
 * class serves as a conceptual bridge between the RequestHandler and the QueryEngine.
 */
public class ServerQueryContextImpl implements Comparable<ServerQueryContext>, ServerQueryContext {
    private String queryID;

    private String queryPrefix;

    private RSObserver observer;

    private ConnectionContext connectionContext;

    private QueryInfo queryInfo;

    // The plan to be executed
    private PlanCursor planCursor = null;

    private RequestHandler handler;

    // Query creation timestamp
    private long timestamp;

    static final String SUBQUERY_MAX_NB_PER_QUERY = "MAX_SUBQUERIES_IN_HISTORY";

    private ExecutorParameters executionParameters;

    private QuerySession session;

    /**
     * Starts at zero and is only ever raised by updateMaxConcurrentMemOp, never lowered.
     */
    private int maxConcurrentMemOp;

    private MetadataProvider metadataProvider;

    /**
     * One object that is returned both as the statistics cache and as the StatisticsProvider.
     */
    private QueryServerStatisticProviderCache statisticsProvider;

    /**
     * Maximum number of simultaneous memory intensive operations for this particular query. This number may be changed
     * during the query processing and the system will adjust the actual number of the memory operations respectively. A
     * memory intensive operation is characterized by some heuristic measure of resource consumption and may be initiated
     * on-demand; to know the actual number of memory operations, use MemoryContext#getReservationsCount.
     * 
     * @see com.torvevia.datafederator.server.engine.common.memory.MemoryContext
     */
    public int getMaxConcurrentMemOp() {
        return maxConcurrentMemOp;
    }

    /**
     * Increase the maximum number of concurrent memory operations for this query if the provided number is greater than
     * the current maximum.
     * 
     * 
     * @param num
     *            the number to set
     */
    public void updateMaxConcurrentMemOp(final int num) {
        // The limit only grows: with a current value of 2, a call with 1 or 2 changes nothing,
        // while a call with 4 sets it to 4.
        if (maxConcurrentMemOp < num) {
            maxConcurrentMemOp = num;
        }
    }

    /**
     * The query session associated with this query. A query session may indicate a transaction context, a job context, a
     * statement context, etc.
     */
    public QuerySession getQuerySession() {
        return session;
    }

    /**
     * Create a Query Context.
     * 
     * @param qID
     *            Query ID
     * @param shortQID
     *            Short Query ID
     * @param query
     *            SQL text
     * @param conContext
     *            Connection
     * @param observer
     *            RS observer
     */
    @Deprecated
    public ServerQueryContextImpl(final String qID, final String shortQID, final String query,
            final ConnectionContext conContext, final RSObserver observer, final long timestamp)
            throws LeSelectException, LeSelectFatalError {

        // The query ID must be assigned before getQualifiedQueryID is called on the next line;
        // queryPrefix is never set in this constructor, so the recorded qualified ID equals qID.
        // This path also leaves the handler null, fixes the type as COMMAND and does not register
        // the query with the repository.
        queryID = qID;
        // Log Query
        queryInfo = new QueryInfo(getQualifiedQueryID(), shortQID, query, null, conContext);
        session = new QuerySession(conContext);
        metadataProvider = new QueryServerMetadataProvider(session);
        statisticsProvider = new QueryServerStatisticProviderCache(session);

        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("Query with id '" + qID + "': " + queryInfo.getQueryText());
        }
        if (AdminLog.INFO.wouldTrace()) {
            AdminLog.Info("Query registered: " + queryInfo.getQueryText());
        }

        connectionContext = conContext;
        this.observer = observer;
        this.timestamp = timestamp;
        planCursor = null;

        executionParameters = new ExecutorParameters();
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("Query with id '" + qID + "': " + queryInfo.getStatus());
        }
        queryInfo.setQueryType(QueryInfo.QueryType.COMMAND);
    }

    public ServerQueryContextImpl(final RequestHandler reqHandler, final String qID, final String shortQID,
            final String prefix, final ConnectionContext conContext, final RSObserver observer, final long timestamp)
            throws LeSelectException, LeSelectFatalError {
        // The prefix must be set before QueryInfo is built below, otherwise the recorded qualified
        // ID would lack it.
        this.queryPrefix = prefix;

        handler = reqHandler;
        queryID = qID;
        // Log Query

        queryInfo = new QueryInfo(getQualifiedQueryID(), shortQID, handler.getSecuredQuery(), null, conContext);
        // The metadata provider and the statistics cache are both built over this same session, so
        // closing the session in close() affects both.
        session = new QuerySession(conContext);
        metadataProvider = new QueryServerMetadataProvider(session);
        statisticsProvider = new QueryServerStatisticProviderCache(session);

        if (TraceLog.M.wouldTrace()) {
            TraceLog.M("Query with id '" + qID + "': " + queryInfo.getQueryText());
        }
        if (AdminLog.INFO.wouldTrace()) {
            AdminLog.Info("Query registered: " + queryInfo.getQueryText());
        }

        connectionContext = conContext;
        this.observer = observer;
        this.timestamp = timestamp;
        planCursor = null;

        executionParameters = new ExecutorParameters();
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("Query with id '" + qID + "': " + queryInfo.getStatus());
        }

        // The request name is mapped to a RequestType, which setRequestType then translates into
        // the monitoring query type.
        setRequestType(RequestType.getRequestType(reqHandler.getRequest().getName()));

        // Registration is the last step, so a constructor that throws earlier leaves nothing
        // registered for close() to remove.
        QueryExecutorRepository.getInstance().registerQuery(this);
    }

    /**
     * CALL becomes PROCEDURE, SQL and OPTREE become SQL_QUERY, and every other request type is
     * reported as COMMAND.
     */
    private void setRequestType(final RequestType type) {
        switch (type) {
        case CALL:
            queryInfo.setQueryType(QueryInfo.QueryType.PROCEDURE);
            break;
        case SQL:
        case OPTREE:
            queryInfo.setQueryType(QueryInfo.QueryType.SQL_QUERY);
            break;
        default:
            queryInfo.setQueryType(QueryInfo.QueryType.COMMAND);
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getQueryID() {
        return queryID;
    }

    public String getQueryPrefix() {
        return queryPrefix;
    }

    public String getQualifiedQueryID() {
        // With prefix "srv" and ID "42" the result is "srv:42"; with a null prefix it is just
        // "42".
        String qID = "";

        if (queryPrefix != null) {
            qID = queryPrefix + ":";
        }

        return qID + queryID;
    }

    public RSObserver getObserver() {
        return observer;
    }

    /**
     * Applies a lifecycle transition while holding the object lock. Ordinary states accept any new
     * status; once canceling, canceled or closed, further calls are ignored, absorbed or turned
     * into a queryCanceled exception, as the cases below show.
     */
    private synchronized void setStatus(final QueryStatus newStatus) throws LeSelectException {
        QueryStatus prevStatus = queryInfo.getStatus();

        switch (queryInfo.getStatus()) {
        // check current status
        case CANCELING:
            // A repeated cancel is ignored and close completes the cancel as CANCELED; any other
            // step also marks CANCELED but then throws, which is how a running query notices a
            // cancel requested elsewhere.
            switch (newStatus) {
            case CANCELING:
                // keep current status
                return;
            case CLOSED:
                // next status
                queryInfo.setStatus(QueryStatus.CANCELED);
                break;
            default:
                // next status
                queryInfo.setStatus(QueryStatus.CANCELED);
                if (TraceLog.S.wouldTrace()) {
                    TraceLog.S("Query with id '" + queryID + "' changed status from " + prevStatus + " to " + newStatus);
                }
                throw QueryEngineExceptionHelper.queryCanceled();
            }
            break;
        // A closed query stays CLOSED: cancel and close return at once, and other steps are only
        // traced, without a change or an exception.
        case CLOSED:
            switch (newStatus) {
            case CANCELING:
            case CLOSED:
                // keep current status
                return;
            default:
                if (TraceLog.S.wouldTrace()) {
                    TraceLog.S("Query with id '" + queryID + "' showing as " + prevStatus);
                }
                break;
            }
            break;
        // After cancellation, cancel and close are no-ops, but any attempt to continue processing
        // throws queryCanceled again. Every inner branch returns or throws, so control never falls
        // through into the default case.
        case CANCELED:
            switch (newStatus) {
            case CANCELING:
            case CLOSED:
                // keep current status
                return;
            default:
                if (TraceLog.S.wouldTrace()) {
                    TraceLog.S("Query with id '" + queryID + "' showing as " + prevStatus);
                }
                throw QueryEngineExceptionHelper.queryCanceled();
            }
        // Only reached from non-terminal states, and the only place where newStatus is written
        // directly.
        default:
            // next status
            queryInfo.setStatus(newStatus);
            break;
        }

        // Also reached when a closed query ignores a step, so the trace can show a change that did
        // not happen.
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("Query with id '" + queryID + "' changed status from " + prevStatus + " to " + newStatus);
        }
    }

    public RequestHandler getHandler() {
        return handler;
    }

    public PlanCursor getPlanCursor() {
        return planCursor;
    }

    public synchronized void setPlanCursor(PlanCursor planCursor) {
        this.planCursor = planCursor;
    }

    public synchronized void startAnalyzing() throws LeSelectException {
        setStatus(QueryStatus.ANALYZING);
    }

    public synchronized boolean isAnalyzing() {
        return queryInfo.getStatus() == QueryStatus.ANALYZING;
    }

    public synchronized void startOptimizing() throws LeSelectException {
        setStatus(QueryStatus.OPTIMIZING);
    }

    public synchronized boolean isOptimizing() {
        return queryInfo.getStatus() == QueryStatus.OPTIMIZING;
    }

    public synchronized void startPreparingForExecution() throws LeSelectException {
        setStatus(QueryStatus.PREPARING_FOR_EXECUTION);
    }

    public synchronized boolean isPreparingForExecution() {
        return queryInfo.getStatus() == QueryStatus.PREPARING_FOR_EXECUTION;
    }

    public synchronized void setReadyForNext() throws LeSelectException {
        setStatus(QueryStatus.READY_FOR_NEXT);
    }

    public synchronized boolean isReadyForNext() {
        return queryInfo.getStatus() == QueryStatus.READY_FOR_NEXT;
    }

    public synchronized void startWaitingForExecution() throws LeSelectException {
        setStatus(QueryStatus.WAITING_FOR_EXECUTION);
    }

    public synchronized boolean isWaitingForExecution() {
        return queryInfo.getStatus() == QueryStatus.WAITING_FOR_EXECUTION;
    }

    public synchronized void startExecuting() throws LeSelectException {
        setStatus(QueryStatus.EXECUTING);
    }

    public synchronized boolean isExecuting() {
        return queryInfo.getStatus() == QueryStatus.EXECUTING;
    }

    /**
     * Closing during CANCELING leaves the status CANCELED rather than CLOSED, so isClosed stays
     * false. The catch ensures that queryInfo is closed and the query is unregistered even if
     * closing the session fails; a second call repeats the session close and the unregistering.
     */
    public synchronized void close() {
        try {
            setStatus(QueryStatus.CLOSED);
            session.close();
        } catch (LeSelectException e) {
            TraceLog.Error(e, e);
        }
        queryInfo.close();
        QueryExecutorRepository.getInstance().unregisterQuery(this);
    }

    /**
     * This and the two checks below read the status without the lock, so they can race with a
     * concurrent transition.
     */
    public boolean isClosed() {
        return queryInfo.getStatus() == QueryStatus.CLOSED;
    }

    /**
     * Any LeSelectException is only traced, so requesting a cancel never throws to the caller; an
     * already canceling, canceled or closed query is left as it is.
     */
    public synchronized void startCanceling() {
        try {
            setStatus(QueryStatus.CANCELING);
        } catch (LeSelectException e) {
            TraceLog.M(e.getLocalizedMessage());
        }
    }

    public boolean isCanceling() {
        return queryInfo.getStatus() == QueryStatus.CANCELING;
    }

    public boolean isCanceled() {
        return queryInfo.getStatus() == QueryStatus.CANCELED;
    }

    @Override
    public ConnectionContext getConnectionContext() {
        return connectionContext;
    }

    /**
     * Drops the observer and the plan cursor so they can be garbage-collected; getObserver and
     * getPlanCursor return null afterwards.
     */
    public void unloadReferences() {
        observer = null;
        planCursor = null;
    }

    public QueryServerStatisticProviderCache getQueryStatisticsCache() {
        return statisticsProvider;
    }

    protected String getLogString() {
        return "";
    }

    /** Used for Trace */
    protected static String toTimestampStr(final long time) {
        // A value of -1 marks an unknown time and is shown as "***"; any other value is rendered
        // by java.sql.Timestamp in the JVM's default time zone.
        if (time == -1L) {
            return "***";
        }

        return new Timestamp(time).toString();
    }

    /** Used for Trace */
    protected static String toDoubleStr(final double n) {
        // -1.0 is the unknown marker and prints as "***".
        if (n == -1.0) {
            return "***";
        }

        return String.valueOf(n);
    }

    /** Used for Trace */
    protected static String toIntegerStr(final long n) {
        // -1 is the unknown marker and prints as "***"; for example 250 prints as "250".
        if (n == -1L) {
            return "***";
        }

        return "" + n;
    }

    public int compareTo(final ServerQueryContext o) {
        // Compares the IDs as strings, so "10" sorts before "9".
        return getQueryID().compareTo(o.getQueryID());
    }

    public boolean equals(final Object o) {
        // Two contexts with the same query ID are equal whatever their other state, which matches
        // hashCode below.
        return getQueryID().equals(((ServerQueryContext) o).getQueryID());
    }

    public int hashCode() {
        return getQueryID().hashCode();
    }

    public ExecutorParameters getExecutionParameters() {
        return executionParameters;
    }

    public QueryInfo getQueryInfo() {
        return queryInfo;
    }

    public MetadataProvider getMetadataProvider() {
        return metadataProvider;
    }

    public StatisticsProvider getStatisticsProvider() {
        // Returns the same instance as getQueryStatisticsCache.
        return statisticsProvider;
    }

    public void setRSObserver(final RSObserver observer) {
        this.observer = observer;
    }
}
