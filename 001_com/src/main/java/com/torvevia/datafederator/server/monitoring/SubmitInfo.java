package com.torvevia.datafederator.server.monitoring;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.common.SemiJoinStrategy;

import java.util.ArrayList;
import java.util.List;

/**
 * this class contains statistics on a DataFederator submit operator.
 *
 */
public class SubmitInfo extends OperatorInfo {
	/**
	 * SQL query type used by the submit.
	 *
	 */
	public enum SubQueryType {
		DEFAULT, BIND_JOIN, SEMI_JOIN_TEMP_BASED, SEMI_JOIN_PARAM_BASED
	};

	// the source name
	String sourceName = null;

	// the sql query text
	String nativeQueryText = null;

	// the SQL query text in DataFederator basis
	String dfQueryText = null;

	// flag used to know if the query contain parameters
	boolean isParameterized;

	// statistics information
	long cumulatedFetchTime = 0;

	// flag to know the in-based
	private boolean inBased;

	// the semi join strategy
	private SemiJoinStrategy strategy;

	// the max number of in values
	private int maxInValues;

	// the parameter schemas (used by parameterized queries)
	private List<SchemaInfo> parametersSchemas;

	/**
	 * Create a submit information object
	 * 
	 * @param type
	 *            the submit type
	 * @param opId
	 *            the operator id
	 * @param queryContext
	 *            the query context
	 */
	public SubmitInfo(int type, int opId, ServerQueryContext queryContext) {
		// A submit is a leaf operator, so it is given an empty child array.
		super(type, opId, queryContext.getQueryInfo(), new OperatorInfo[0]);

		cumulatedFetchTime = 0;
		parametersSchemas = new ArrayList<SchemaInfo>();
	}

	/**
	 * Set the native SQL query text
	 * 
	 * @param query
	 *            the query text
	 */
	public void setNativeQuery(String query) {
		nativeQueryText = query;
	}

	/**
	 * Monitoring is always enabled for a submit.
	 */
	@Override
	protected void setMonitoringEnabled() {
		this.isMonitoringEnabled = true;
	}

	/**
	 * Set the SQL query text in DataFederator basis
	 * 
	 * @param query
	 *            the query text in DataFederator basis
	 */
	public void setDFQuery(String query) {
		dfQueryText = query;
	}

	/**
	 * Returns the source name.
	 * 
	 * @return the source name.
	 */
	public String getSourceName() {
		return sourceName;
	}

	/**
	 * Returns true if the query contains parameters, false otherwise.
	 * 
	 * @return true or false.
	 */
	public boolean isParameterized() {
		return isParameterized;
	}

	/**
	 * Returns the native SQL query text.
	 * 
	 * @return the native SQL query text.
	 */
	public String getNativeSqlQuery() {
		return nativeQueryText;
	}

	/**
	 * Returns the SQL query text in DataFederator basis.
	 * 
	 * @return the SQL query text in DataFederator basis.
	 */
	public String getDFSqlQuery() {
		return dfQueryText;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.torvevia.datafederator.server.monitoring.OperatorInfo#createExecutionInfo()
	 */
	@Override
	public synchronized SubmitExecutionInfo createExecutionInfo() {
		return new SubmitExecutionInfo(this);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.torvevia.datafederator.server.monitoring.OperatorInfo#registerExecution(com.torvevia.datafederator.server.monitoring.OperatorExecutionInfo)
	 */
	@Override
	protected synchronized void registerExecution(OperatorExecutionInfo execution) {
		// The submit is registered as a sub-query of its query only on its first execution.
		// close() unregisters it only when nbExecution is non-zero, which keeps the two calls
		// paired.
		if (nbExecution == 0) {
			queryInfo.registerSubQuery(this);
		}

		super.registerExecution(execution);
	}

	/**
	 * Unregisters a submit execution.
	 * 
	 * @param execution
	 *            the submit execution to unregister.
	 */
	protected synchronized void unregisterExecution(SubmitExecutionInfo execution) {
		super.unregisterExecution(execution);
		// Only executions that really started are considered; the time added is currently zero, so
		// cumulatedFetchTime stays 0.
		if (isMonitoringEnabled() && execution.startExecutionTimestamp > 0) {
			long fetchExecutionTime = 0;
			this.cumulatedFetchTime += fetchExecutionTime;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() {
		// The isClosed guard makes close idempotent, so the sub-query is unregistered at most
		// once.
		if (!isClosed) {
			super.close();
			if (nbExecution != 0) {
				queryInfo.unregisterSubQuery(this);
			}
		}
	}

	/**
	 * Sets the source name.
	 * 
	 * @param name
	 *            the source name.
	 */
	public void setSourceName(String name) {
		this.sourceName = name;
	}

	/**
	 * Sets the parameterized information.
	 * 
	 * @param b
	 *            flag to know if the query is parameterized.
	 */
	public void setParamaterized(boolean b) {
		isParameterized = b;
	}

	/** @return {@link #inBased} */
	public boolean isInBased() {
		return inBased;
	}

	/**
	 * Returns the maximum in's number.
	 * 
	 * @return {@link #maxInValues} - maximum number of in's value.
	 */
	public int getMaxInValues() {
		return maxInValues;
	}

	/**
	 * Set the maximum in's number.
	 * 
	 * @param maxInValues
	 *            the maximum number of in's.
	 */
	public void setMaxInValues(int maxInValues) {
		this.maxInValues = maxInValues;
	}

	/**
	 * Returns the history of sub-query execution.
	 * 
	 * @return the history of sub-query execution.
	 */
	public List<SubmitExecutionInfo> getSubQueryHistory() {
		List<SubmitExecutionInfo> result = new ArrayList<SubmitExecutionInfo>();
		for (OperatorExecutionInfo exec : getHistory()) {
			result.add((SubmitExecutionInfo) exec);
		}
		return result;
	}

	/**
	 * Returns the list of currently running sub-queries.
	 * 
	 * @return the list of currently running sub-queries.
	 */
	public List<SubmitExecutionInfo> getRunningSubQueries() {
		List<SubmitExecutionInfo> result = new ArrayList<SubmitExecutionInfo>();
		for (OperatorExecutionInfo exec : getRunning()) {
			result.add((SubmitExecutionInfo) exec);
		}
		return result;
	}

	/**
	 * Returns the list of sub-queries.
	 * 
	 * @return the list of sub-queries.
	 */
	public List<SubmitExecutionInfo> getSubQueries() {
		List<SubmitExecutionInfo> result = new ArrayList<SubmitExecutionInfo>();
		// Running executions come first; history entries already listed as running are skipped, so
		// each execution appears once.
		for (OperatorExecutionInfo exec : getRunning()) {
			result.add((SubmitExecutionInfo) exec);
		}

		for (OperatorExecutionInfo exec : getHistory()) {
			if (!result.contains(exec)) {
				result.add((SubmitExecutionInfo) exec);
			}
		}

		return result;
	}

	/**
	 * Add the parameters schema to the list of schemas.
	 * 
	 * @param paramSchema
	 *            the schema to be added.
	 */
	public void addParameterSchemas(SchemaInfo paramSchema) {
		parametersSchemas.add(paramSchema);
		// Adding any schema marks the submit as parameterized, whatever setParamaterized set
		// before.
		isParameterized = true;
	}

	/**
	 * Returns the list of parameters schema.
	 * 
	 * @return the list of parameters schema.
	 */
	public List<SchemaInfo> getParameterSchemas() {
		List<SchemaInfo> result = new ArrayList<SchemaInfo>();
		// Callers get a copy, so changing it does not affect the schemas held here.
		result.addAll(this.parametersSchemas);
		return result;
	}

	/**
	 * Set the semi join strategy
	 * 
	 * @param strategy
	 *            the strategy to be set
	 */
	public void setStrategy(SemiJoinStrategy strategy) {
		this.strategy = strategy;
	}

	/**
	 * Returns the semi join strategy.
	 * 
	 * @return the semi join strategy.
	 */
	public SemiJoinStrategy getStrategy() {
		return strategy;
	}
}
