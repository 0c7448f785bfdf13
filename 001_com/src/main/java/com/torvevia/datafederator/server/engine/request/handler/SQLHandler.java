/*
 * Runs a SQL query through the engine's analyse, optimise and prepare phases and returns the
 * resulting LSResultSet. When prepareInternal is called first, it parses the query to size a
 * parameter set and caches the result type. executeSQLQuery then requires every parameter in that
 * set to be filled and copies the values into a fresh parse before analysing it. The parameters
 * and resultTypeCache fields carry this state from prepare to execute.
 */
package com.torvevia.datafederator.server.engine.request.handler;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.engine.AnalysedSQLQuery;
import com.torvevia.datafederator.server.engine.ExpressionTreeFactory;
import com.torvevia.datafederator.server.engine.QueryAnalyser;
import com.torvevia.datafederator.server.engine.QueryEngineExceptionHelper;
import com.torvevia.datafederator.server.engine.QueryOptimizer;
import com.torvevia.datafederator.server.engine.QueryParameterSet;
import com.torvevia.datafederator.server.engine.QueryParameterSetImpl;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ResultType;
import com.torvevia.datafederator.server.engine.analyser.AnalysedSQLQueryImpl;
import com.torvevia.datafederator.server.engine.analyser.ParsedQuery;
import com.torvevia.datafederator.server.engine.analyser.QueryAnalyserImpl;
import com.torvevia.datafederator.server.engine.executor.factory.ExpressionTreeFactoryImpl;
import com.torvevia.datafederator.server.engine.optimizer.QueryOptimizerImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

/**
 * Handler for queries
 * 
 */

public class SQLHandler extends AbstractSQLHandler {
	/**
	 * Null unless prepareInternal has run; whether it is set decides how placeholders are checked
	 * at execution.
	 */
	private QueryParameterSetImpl parameters;

	/**
	 * Null until prepareInternal runs, so getResultType returns null for a query that was never
	 * prepared.
	 */
	private ResultType resultTypeCache;

	@Override
	protected LSResultSet executeInternal() throws LeSelectException {
		return executeSQLQuery(getRequest().getQuery());
	}

	@Override
	public String getUsage() {
		return null;
	}

	/**
	 * Executes an sql query.
	 * 
	 * @param sql
	 *            the sql query to execute
	 * @return a <code>LSResultSet</code> holding the result of the query.
	 * @throws LeSelectException
	 *             if an underlying exception occured
	 */
	private LSResultSet executeSQLQuery(String sql) throws LeSelectException {
		// Fails before any parsing when a prepared query still has unset parameters.
		if (parameters != null && !parameters.areParametersSet())
			throw QueryEngineExceptionHelper.queryContainsUnsetParameter();
		ConnectionContext connectionContext = getQueryContext()
				.getConnectionContext();

		TraceLog.S("Executing query with catalog = "
				+ connectionContext.getCatalog() + " and schema = "
				+ connectionContext.getSchema());
		// The plan is traced only when S-level tracing is on and the engine allows the plan to be
		// shown for this connection; the flag is computed here and used after optimisation.
		boolean showPlan = TraceLog.S.wouldTrace()
				&& getQueryEngine().canShowPlan(connectionContext);

		// ANALYSE PART
		query = null;
		QueryAnalyser queryAnalyser = null;
		ParsedQuery parsedQuery = null;

		try {
			getQueryContext().startAnalyzing();
			queryAnalyser = new QueryAnalyserImpl();
			// Execution parses the request text again rather than reusing the parse from
			// prepareInternal, and parameter values are applied to this new parse.
			parsedQuery = queryAnalyser.parse(getRequest().getQuery());

			// Parameters are applied by position, each as a string value with its type. An
			// unprepared query that contains placeholders is rejected, since there are no values
			// to bind.
			if (parameters != null) {
				// Set all parameters
				for (int i = 0; i < parameters.getNumberOfParameters(); i++)
					parsedQuery.setParameter(i, parameters.getStringValue(i),
							parameters.getType(i));
				if (!parsedQuery.areAllParametersSet())
					throw QueryEngineExceptionHelper
							.queryContainsUnsetParameter();
			} else if (parsedQuery.getNumberOfParameters() > 0)
				throw QueryEngineExceptionHelper.queryContainsParameter();

			query = (AnalysedSQLQueryImpl) queryAnalyser.analyse(parsedQuery,
					getQueryContext());
			if (TraceLog.S.wouldTrace()) {
				TraceLog.S("Analysed Query: " + query);
			}

		} catch (OutOfMemoryError oome) {
			// OutOfMemoryError is logged with the failing phase and rethrown unchanged; the
			// optimise and prepare phases below do the same.
			TraceLog.Error("Out of memory in Analyser.");
			throw oome;
		}

		// OPTIMIZE PART
		getQueryContext().startOptimizing();
		QueryPlan plan = null;

		try {
			QueryOptimizer queryOptimizer = new QueryOptimizerImpl();
			ExpressionTreeFactory expressionTreefactory = new ExpressionTreeFactoryImpl(
					getQueryContext());
			// Optimisation combines the analysed query, an expression tree factory bound to this
			// query context, and the executor's plan factory.
			plan = queryOptimizer.generateBestPlan((AnalysedSQLQuery) query,
					getQueryContext(), expressionTreefactory, getQueryEngine()
							.getQueryExecutor().getPlanFactory(getQueryContext()));
		} catch (OutOfMemoryError oome) {
			TraceLog.Error("Out of memory in Optimizer.");
			throw oome;
		}

		if (showPlan)
			TraceLog.S("Query plan: " + plan);

		// PREPARE / START EXEC PART

		LSResultSet rs = null;
		try {
			getQueryContext().startPreparingForExecution();
			// The executor prepares the result set from the analysed query and chosen plan;
			// whether it comes back already open decides the query context state set next.
			rs = getQueryEngine().getQueryExecutor().prepareRS(query, plan,
					getQueryContext(), connectionContext);

			if (TraceLog.S.wouldTrace()) {
				TraceLog.S("Prepared result set, opened: " + rs.isOpened());
			}
		} catch (OutOfMemoryError oome) {
			TraceLog.Error("Out of memory in Prepare execution.");
			throw oome;
		}

		// notify end of processing
		if (rs.isOpened())
			getQueryContext().setReadyForNext();
		else
			getQueryContext().startWaitingForExecution();
		// By this point the query context is set to ready-for-next when the result set is already
		// open, or to waiting-for-execution otherwise.
		return rs;
	}

	@Override
	public ResultType getResultType() {
		return resultTypeCache;
	}

	@Override
	protected QueryParameterSet prepareInternal() throws LeSelectException {
		String querySql = getRequest().getQuery();

		QueryAnalyser analyser = new QueryAnalyserImpl();
		ParsedQuery parsedQuery = analyser.parse(querySql);
		int noOfParameters = parsedQuery.getNumberOfParameters();

		// One slot per placeholder found by the parse. Example: a query with two ? markers gives a
		// set of size 2, and both slots must be filled before execution.
		parameters = new QueryParameterSetImpl(noOfParameters);

		this.resultTypeCache = analyser.getResultType(querySql,
				getQueryContext());

		return parameters;
	}

}
