package com.torvevia.datafederator.server.engine.request.handler;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.engine.OpTreeQuery;
import com.torvevia.datafederator.server.engine.QueryExecutor;
import com.torvevia.datafederator.server.engine.QueryParameterSet;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ResultType;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.optree.OpTreeAnalyser;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

/**
 * The <code>OptreeHandler</code> handles execution of operator tree requests.
 */
public class OptreeHandler extends AbstractSQLHandler {

	/*
	 * (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.request.handler.AbstractSQLHandler#prepareInternal()
	 */
	@Override
	protected QueryParameterSet prepareInternal() throws LeSelectException {
      // No parameters are prepared for an operator tree, so this always returns null.
      return null;
	}

   /*
	 * (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.request.handler.AbstractSQLHandler#executeInternal()
	 */
	@Override
	protected LSResultSet executeInternal() throws LeSelectException {
      // Only administrators may run an operator tree; the check comes before any parsing so a
      // non-admin request never reaches the analyser.
      if(!getQueryContext().getConnectionContext().isAdmin()) 
         throw RequestHandlerExceptionHelper.insufficientPrivilege(getRequest());
      
      // parse and execute
      return executeOpTreeQuery(getRequest().getQuery());
	}

	/**
	 * Runs the steps in a fixed order: analyse, generate the plan, prepare the result set, then
	 * set the context state from whether the set is already open.
	 */
	protected LSResultSet executeOpTreeQuery(String optree) throws LeSelectException {
			
		// The tree to be analyzed
		OpTreeQuery   opTreeQuery   = null;
		    
		// get query environment information
		ServerQueryContext  queryContext  = getQueryContext();
        ConnectionContext   connCont      = queryContext.getConnectionContext();
		QueryExecutor       queryExecutor = getQueryEngine().getQueryExecutor();
		
		// Analyze
		queryContext.startAnalyzing();
		final OpTreeAnalyser analyser = new OpTreeAnalyser(queryContext);
		opTreeQuery = analyser.analyse(optree);
		// The wouldTrace guard keeps the string concatenation from running when tracing is off.
		if(TraceLog.S.wouldTrace()) TraceLog.S("Parsed opTree " + opTreeQuery);
		
		// Convert OpTree to a QueryPlan for execution
        final QueryPlan root =
			opTreeQuery.getOpTree().genPlan(queryExecutor.getPlanFactory(queryContext));
		if(TraceLog.S.wouldTrace()) TraceLog.S("Query plan: " + root);
		
		// Plan for execution
		queryContext.startPreparingForExecution();
		// The result set may come back open or with execution deferred; the branch below relies on
		// isOpened to tell these apart.
		final LSResultSet rs = queryExecutor.prepareRS(opTreeQuery, root, queryContext, connCont);
		if(TraceLog.S.wouldTrace()) TraceLog.S("Prepared result set, opened: " + rs.isOpened());
		
		// The state chosen here decides whether the caller may fetch right away or must first wait
		// for the execution to start.
		if (rs.isOpened()){
			// no deferred execution, so it is ready for fetchnext
			queryContext.setReadyForNext();
		}
		else{
			// deferred execution, so we must wait for execution
			queryContext.startWaitingForExecution();
		}
		return rs;		
	}
    
	/*
	 * (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.request.handler.RequestHandler#getResultType()
	 */
	public ResultType getResultType() {
		// This handler reports no result type; callers get null.
		return null;
	}

}
