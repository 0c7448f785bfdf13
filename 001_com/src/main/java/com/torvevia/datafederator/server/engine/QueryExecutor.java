package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.engine.executor.PlanCursor;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Interface honored by engine QueryExecutors.
 */
public interface QueryExecutor {

    /**
     * Prepares an execution plan.
     * @param plan the query plan
     * @param qc the query context
     * @return the cursor
     * @throws LeSelectException
     */
    PlanCursor prepareExecution(QueryPlan plan, ServerQueryContext qc)
    throws LeSelectException;

    /**
     * Prepares a RS.
     * @param query the query
     * @param plan the query plan
     * @param qc the query context
     * @param connectionContext the connection context
     * @return the RS
     * @throws LeSelectException
     */
    LSResultSet prepareRS(Query query, QueryPlan plan,
                          ServerQueryContext qc,
                          ConnectionContext connectionContext)
        throws LeSelectException;

    /**
     * Executes "white-box" queries.
     * @param adminQuery the query
     * @param qc the query context
     * @return the resulting RS
     * @throws LeSelectException if something goes wrong
     */
    LSResultSet executeAdminQuery(AdminQuery adminQuery, ServerQueryContext qc)
    throws LeSelectException;

    /**
     * Execute Data Defination Language(DDL) Query.
     * @param ddlQuery the query
     * @param qc query context
     * @return Result set
     * @throws LeSelectException
     */
    LSResultSet executeDDLQuery(DDLQuery ddlQuery, ServerQueryContext qc)
    throws LeSelectException;

    /**
     * @param qc the query context
     * @return QueryPlanFactory
     */
    QueryPlanFactory getPlanFactory(ServerQueryContext qc)
        throws LeSelectException;

    /**
     * @see com.torvevia.datafederator.server.engine.executor.QueryExecutorRepository#getRunningStatus
     */
    LSResultSet executorRunningStatus(ServerQueryContext qc)
        throws LeSelectException;

    /**
     * @see com.torvevia.datafederator.server.engine.executor.QueryExecutorRepository#getStatistics
     */
    LSResultSet executorStatistics(ServerQueryContext qc)
        throws LeSelectException;

    /**
     * @see com.torvevia.datafederator.server.engine.executor.QueryExecutorRepository#getExecutingHistoryStatus
     */
    LSResultSet executorHistoryStatus(ServerQueryContext qc)
        throws LeSelectException;

    /**
     * Buffer manager statistics for the context, returned as a result set.
     */
    LSResultSet bufferManagerStatistics(ServerQueryContext qc)
        throws LeSelectException;

    /**
     * Information about operators tracked by the buffer manager, returned as a result set.
     */
    LSResultSet bufferManagerOperatorsInfo(ServerQueryContext qc)
        throws LeSelectException;

    /**
     * Information about queries tracked by the buffer manager, returned as a result set.
     */
    LSResultSet bufferManagerQueryInfo(ServerQueryContext qc)
        throws LeSelectException;
}
