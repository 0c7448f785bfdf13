package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.common.api.RSObserver;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.ExecutorParameters;
import com.torvevia.datafederator.server.engine.executor.PlanCursor;
import com.torvevia.datafederator.server.engine.request.RequestHandler;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.statistic.QueryServerStatisticProviderCache;
import com.torvevia.datafederator.server.monitoring.QueryInfo;

/**
 * The context associated with the execution of a query in this query engine.
 */
public interface ServerQueryContext extends QueryContext {

    /**
     * Unqualified identifier; compareTo, equals and hashCode in the implementation are all based
     * on this value alone.
     */
    String getQueryID();

    /**
     * Maximum number of simultaneous memory intensive operations for this particular query. This number may be changed
     * during the query processing and the system will adjust the actual number of the memory operations respectively. A
     * memory intensive operation is characterized by some heuristic measure of resource consumption and may be initiated
     * on-demand; to know the actual number of memory operations, use MemoryContext#getReservationsCount.
     *
     * @see com.torvevia.datafederator.server.engine.common.memory.MemoryContext
     */
    int getMaxConcurrentMemOp();

    /**
     * Increase the maximum number of concurrent memory operations for this query if the provided number is greater than
     * the current maximum.
     *
     * @param num
     *            the number to set
     */
    void updateMaxConcurrentMemOp(int num);

    /**
     * The query session associated with this query. A query session may indicate a transaction context, a job context, a
     * statement context, etc.
     */
    QuerySession getQuerySession();

    /**
     * May be null; when set it is placed before the query id, separated by a colon, to form the
     * qualified id.
     */
    String getQueryPrefix();

    /**
     * The Data Federator Server query id associated with this query; this query id allows one to identify a particular
     * query independently of other similar queries in a server context.
     */
    String getQualifiedQueryID();

    /**
     * The observer associated with the current query.
     */
    RSObserver getObserver();

    RequestHandler getHandler();

    PlanCursor getPlanCursor();

    void setPlanCursor(PlanCursor planCursor);

    /**
     * Each start method below moves the query to a new status and throws once the query has been
     * canceled, so callers must expect an exception at any phase boundary.
     */
    void startAnalyzing() throws LeSelectException;

    boolean isAnalyzing();

    void startOptimizing() throws LeSelectException;

    boolean isOptimizing();

    void startPreparingForExecution() throws LeSelectException;

    boolean isPreparingForExecution();

    void setReadyForNext() throws LeSelectException;

    boolean isReadyForNext();

    void startWaitingForExecution() throws LeSelectException;

    boolean isWaitingForExecution();

    void startExecuting() throws LeSelectException;

    boolean isExecuting();

    void close();

    boolean isClosed();

    /**
     * Unlike the other transitions this never throws; an already closed or canceled query keeps
     * its status.
     */
    void startCanceling();

    boolean isCanceling();

    boolean isCanceled();

    /**
     * Drops the observer and plan cursor references; callers must not use either afterwards.
     */
    void unloadReferences();

    QueryServerStatisticProviderCache getQueryStatisticsCache();

    /**
     * Ordering is by query id only, so two contexts with the same id compare as equal.
     */
    int compareTo(ServerQueryContext other);

    boolean equals(Object obj);

    int hashCode();

    ExecutorParameters getExecutionParameters();

    QueryInfo getQueryInfo();

    void setRSObserver(RSObserver observer);
}
