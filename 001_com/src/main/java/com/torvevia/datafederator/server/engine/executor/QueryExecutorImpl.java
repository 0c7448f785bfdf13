/*
 * Entry point the engine uses to run plans and administrative requests. A query plan is wrapped in
 * a PlanCursor, queued and turned into a result set, while admin and DDL queries execute
 * themselves against the query context. Monitoring requests go to the QueryExecutorRepository
 * singleton, and memory statistics go to the resource manager's memory manager. The class keeps no
 * state of its own between calls.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.engine.AdminQuery;
import com.torvevia.datafederator.server.engine.DDLQuery;
import com.torvevia.datafederator.server.engine.Query;
import com.torvevia.datafederator.server.engine.QueryExecutor;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

public class QueryExecutorImpl implements QueryExecutor {

    /**
     * Normal Constructor
     * @throws LeSelectException
     */
    public QueryExecutorImpl() throws LeSelectException {
    }

    /**
     * @see com.torvevia.datafederator.server.engine.QueryExecutor#prepareExecution(QueryPlan, ServerQueryContext)
     */
    public PlanCursor prepareExecution(QueryPlan plan, ServerQueryContext queryContext) throws LeSelectException {
        // Only builds the cursor; nothing is queued or run, so execution is left to the caller.
        return new PlanCursor((ExecutableNode) plan, queryContext);
    }

    /**
     * @throws ResourcesExhaustedException
     * @see com.torvevia.datafederator.server.engine.QueryExecutor#prepareRS(Query, QueryPlan, ServerQueryContext, ConnectionContext)
     */
    public LSResultSet prepareRS(com.torvevia.datafederator.server.engine.Query query, QueryPlan plan, ServerQueryContext queryContext,
            ConnectionContext connectionContext) throws LeSelectException {

        ExecutableNode enode = (ExecutableNode) plan;

        PlanCursor c = new PlanCursor(enode, queryContext);

        TraceLog.S("Executor is submitting the query: " + plan);
        // The cursor is queued before its result set is prepared, and the plan is traced at each
        // step.
        c.queue();

        // Only ResourcesExhaustedException is handled: the cursor is closed with it as the cause
        // and it is rethrown unchanged, while other exceptions leave without the cursor being
        // closed here.
        try
        {
            TraceLog.S("Executor preparing the result set for query: " + plan);
            return c.prepareRS(connectionContext, query);
        }
        catch (ResourcesExhaustedException ree)
        {
        // firstly, close the cursor and its inherent enode
        c.close(ree);
        throw ree;
        }

    }

    /**
     * @see com.torvevia.datafederator.server.engine.QueryExecutor#executeAdminQuery(AdminQuery, ServerQueryContext)
     */
    public LSResultSet executeAdminQuery(AdminQuery adminQuery, ServerQueryContext queryContext) throws LeSelectException {
        TraceLog.S("Executing admin query " + adminQuery);
        // Admin queries skip the plan cursor and execute themselves against the context; DDL
        // queries below do the same.
        return adminQuery.execute(queryContext);
    }


    /**
     * @see com.torvevia.datafederator.server.engine.QueryExecutor#executeDDLQuery(DDLQuery, ServerQueryContext)
     */
    public LSResultSet executeDDLQuery(DDLQuery ddlQuery, ServerQueryContext queryContext) throws LeSelectException {
        TraceLog.S("Executing DDL query " + ddlQuery);
        return ddlQuery.execute(queryContext);
    }

    public QueryPlanFactory getPlanFactory(ServerQueryContext queryContext) {
        // A new factory is built on each call, bound to the given context.
        return new QueryPlanFactoryImpl(queryContext);
    }

    /**
     * @see com.torvevia.datafederator.server.engine.QueryExecutor#executorRunningStatus(ServerQueryContext)
     */
    public LSResultSet executorRunningStatus(ServerQueryContext qc) {
        // getInstance returns null until createInstance has run, and in that case this call throws
        // a NullPointerException.
        return QueryExecutorRepository.getInstance().status(qc);
    }

    /**
     * @see com.torvevia.datafederator.server.engine.QueryExecutor#executorHistoryStatus(ServerQueryContext)
     */
    public LSResultSet executorHistoryStatus(ServerQueryContext qc) {
        return QueryExecutorRepository.getInstance().history(qc);
    }

    /**
     * @see com.torvevia.datafederator.server.engine.QueryExecutor#executorStatistics(ServerQueryContext)
     */
    public LSResultSet executorStatistics(ServerQueryContext qc) {
        return QueryExecutorRepository.getInstance().statistics(qc);
    }

    /**
     * @see com.torvevia.datafederator.server.engine.QueryExecutor#bufferManagerStatistics(ServerQueryContext)
     */
    public LSResultSet bufferManagerStatistics(ServerQueryContext qc) throws LeSelectException {
         // Buffer figures come from the memory manager held by the resource manager singleton; the
         // two methods below read the same manager.
         return ResourceManager.getInstance().getMemoryManager().statistics(qc);
    }

    /**
     * @see com.torvevia.datafederator.server.engine.QueryExecutor#bufferManagerOperatorsInfo(ServerQueryContext)
     */
    public LSResultSet bufferManagerOperatorsInfo(ServerQueryContext qc) throws LeSelectException {
         return ResourceManager.getInstance().getMemoryManager().operatorsInfo(qc);
    }

    /**
     * @see com.torvevia.datafederator.server.engine.QueryExecutor#bufferManagerQueryInfo(ServerQueryContext)
     */
    public LSResultSet bufferManagerQueryInfo(ServerQueryContext qc) throws LeSelectException {
         return ResourceManager.getInstance().getMemoryManager().queryInfo(qc);
    }
}
