package com.torvevia.datafederator.server.monitoring;

import com.torvevia.datafederator.server.clustermanager.ClusterManager;
import com.torvevia.datafederator.server.engine.executor.ExecutorParameters;
import com.torvevia.datafederator.server.engine.executor.QueryExecutorRepository;
import com.torvevia.datafederator.server.engine.executor.buffer.GlobalMemoryManagerImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.monitoring.QueryInfo.QueryStatus;
import com.torvevia.datafederator.server.monitoring.QueryInfo.QueryType;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The ServerInfo class contains statistics on a server.
 *
 */
public class ServerInfo {
	/**
	 * This enumeration identifies the measures for the workload information.
	 *
	 */
	public enum QueryWorkloadInfo {
		/** The level based measure is for the Query Execution Time. */
		QUERY_EXECUTION_TIME,
		/** The measure is for the failed query. */
		FAILED_QUERY,
		/**
		 * The level based measure is for the Query Accumulated Input
		 * Cardinality.
		 */
		QUERY_ACCUMULATED_INPUT_CARDINALITY,
		/** The level based measure is for the Query Instant Memory Usage. */
		QUERY_INSTANT_MEMORY_USAGE,
		/**
		 * This measure is for the Query Accumulated Number Of Sub-queries.
		 */
		QUERY_ACCUMULATED_NB_SUBQUERIES,
	}

	// the memory consumption
	private long queryExecutorMemoryConsumption;

	// the memory total size
	private long queryExecutorTotalSize;

	// the cluster information
	private ClusterInfo cluster;

	// the single instance of the ServerInfo
	private static ServerInfo theInstance;

	/** The currently active queries. */
	protected List<QueryInfo> executingQueries = null;

	/** The executed SQL queries. */
	protected List<QueryInfo> executedSQLQueries = null;

	/** The executed DataFederator SQL commands. */
	protected List<QueryInfo> executedCommands = null;

	/** The executed DataFederator procedure calls. */
	protected List<QueryInfo> executedProcedures = null;

	/** The number of executed queries, for each query type. */
	private int[] executionCounts = new int[QueryType.values().length];

	/** The time stamp of the last startup. */
	private static long startTimestamp;

	/** The cumulated queries input rows count. */
	private long inputRowsCount;

	/** The cumulated queries input data transfer. */
	private long inputDataTransfer;

	/** The cumulated queries output rows count. */
	private long outputRowsCount;

	/** The cumulated queries output data transfer. */
	private long outputDataTransfer;

	/**
	 * Per-measure bucket counters, indexed by QueryWorkloadInfo ordinal. FAILED_QUERY gets one
	 * slot in the constructor; level-based rows are created lazily with levels.length + 1 slots,
	 * the last counting values above every level.
	 */
	private int[][] statisticsInfo;

	// the level based measure properties
	private static final String QUERY_EXEC_TIME_LEVELS = "com.torvevia.datafederator.server.monitoring.queryExecutionTime.levels";
	/**
	 * Each level property holds ascending upper bounds separated by DELIMITER, parsed by
	 * MonitoringInstallParameters.getListOfValues.
	 */
	private static final String QUERY_ACCUMULATED_INPUT_CARDINALITY_LEVELS = "com.torvevia.datafederator.server.monitoring.queryAccumulatedInputCardinality.levels";
	private static final String QUERY_MEMORY_USAGE_LEVELS = "com.torvevia.datafederator.server.monitoring.queryMemoryUsage.levels";
	private static final String QUERY_ACCUMULATED_SUBQUERIES_LEVELS = "com.torvevia.datafederator.server.monitoring.queryAccumulatedNumberOfSubqueries.levels";
	private static final String DELIMITER = ";";

	/**
	 * Initialize the single instance of ServerInfo.
	 *
	 * @return the ServerInfo, on its creation.
	 */
	public static synchronized ServerInfo createInstance() {
		// Only the first call builds the instance, hands it to the QueryExecutorRepository and
		// records the start time; later calls log a warning and return the existing instance.
		if (theInstance == null) {
			theInstance = new ServerInfo();
			QueryExecutorRepository.createInstance(theInstance);
			// The start time is static and set only here, so getStartTimestamp returns 0 if the
			// constructor is called directly.
			startTimestamp = System.currentTimeMillis();
		} else {
			TraceLog.Warning("Server monitoring already created.");
		}

		return theInstance;
	}

	/**
	 * Returns the ServerInfo instance.
	 *
	 * @return the ServerInfo instance.
	 */
	public static ServerInfo getInstance() {
		// Returns null until createInstance has been called.
		return theInstance;
	}

	/**
	 * Initialize the Server Information.
	 *
	 */
	public ServerInfo() {
		executingQueries = new ArrayList<QueryInfo>();
		executedSQLQueries = new ArrayList<QueryInfo>();
		executedCommands = new ArrayList<QueryInfo>();
		executedProcedures = new ArrayList<QueryInfo>();
		this.statisticsInfo = new int[QueryWorkloadInfo.values().length][];
		// This counter is a single slot, unlike the level-based rows, so it is allocated up front
		// and never resized.
		statisticsInfo[QueryWorkloadInfo.FAILED_QUERY.ordinal()] = new int[1];
	}

	/**
	 * Returns the current server start-up timestamp.
	 *
	 * @return the current server start-up timestamp.
	 */
	public Long getStartTimestamp() {
		return startTimestamp;
	}

	/**
	 * Returns information on the cluster.
	 *
	 * @return information on the cluster.
	 */
	public ClusterInfo getCluster() {
		return cluster;
	}

	/**
	 * return the memory used by this query executor
	 *
	 * @return The memoryUsed
	 */
	public long getQueryExecutorMemoryConsumption() {
		return queryExecutorMemoryConsumption;
	}

	/**
	 * set the memory used value
	 *
	 * @param queryExecutorMemoryConsumption
	 *            The memoryUsed to set
	 */
	public void setQueryExecutorMemoryConsumption(
			long queryExecutorMemoryConsumption) {
		this.queryExecutorMemoryConsumption = queryExecutorMemoryConsumption;
	}

	/**
	 * return the memory total size to this query executor
	 *
	 * @return The memory total size
	 */
	public long getQueryExecutorTotalSize() {
		return queryExecutorTotalSize;
	}

	/**
	 * set the memory total size value to this query executor
	 *
	 * @param queryExecutorTotalSize
	 *            The query executor memory total size to set
	 */
	public void setQueryExecutorTotalSize(long queryExecutorTotalSize) {
		this.queryExecutorTotalSize = queryExecutorTotalSize;
	}

	/**
	 * return the current jvm available memory
	 *
	 * @return free memory of the jvm
	 */
	public long getJvmAvailableSize() {
		return Runtime.getRuntime().freeMemory();
	}

	/**
	 * return the current jvm total memory size
	 *
	 * @return the current total memory
	 */
	public long getJvmTotalSize() {
		return Runtime.getRuntime().totalMemory();
	}

	/**
	 * Returns the server name.
	 *
	 * @return the server name.
	 */
	public String getName() {
		try {
			return ClusterManager.getInstance().getLocalServerName();
		} catch (Exception e) {
			// A cluster lookup failure is logged and reported as a null name rather than thrown to
			// monitoring callers.
			TraceLog.Error(e, e.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * Returns the current execution query count.
	 *
	 * @return the current execution query count.
	 */
	public int getNbExecutingQueries() {
		return executingQueries.size();
	}

	/**
	 * Returns the current execution query count with a given status.
	 *
	 * @param status
	 *            the execution status.
	 * @return the current execution query count with a given status.
	 */
	public synchronized int getNbExecutingQueries(QueryStatus status) {
		int count = 0;
		for (QueryInfo query : executingQueries) {
			if (query.getStatus() == status) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Returns the query count executed since startup with a given type.
	 *
	 * @param type
	 *            the query type.
	 * @return the query count executed since startup with a given type.
	 */
	public int getNbExecutedQueries(QueryType type) {
		return executionCounts[type.ordinal()];
	}

	/**
	 * Returns the total submitted request count.
	 *
	 * @return the total submitted request count.
	 */
	public int getNbSubmittedRequests() {
		// Submitted requests are the running queries plus every completed query counted since
		// startup; history trimming does not lower this total.
		int totalCount = executingQueries.size();

		for (QueryType qType : QueryType.values()) {
			totalCount += executionCounts[qType.ordinal()];
		}

		return totalCount;
	}

	/**
	 * Returns the query count using memory.
	 *
	 * @return the query count using memory.
	 */
	public int getNbQueriesUsingMemory() {
		int nbQueries = 0;
		// Works on a synchronized copy so that concurrent register or unregister calls cannot
		// disturb the loop.
		List<QueryInfo> executingQueries = getRunningQueries();
		for (int i = 0; i < executingQueries.size(); i++) {
			if (executingQueries.get(i).isMemoryUsed()) {
				nbQueries++;
			}
		}

		return nbQueries;
	}

	/**
	 * Returns the count of currently waiting queries.
	 *
	 * @return the count of currently waiting queries.
	 */
	public synchronized int getNbWaitingQueries() {
		int nbQueries = 0;
		for (QueryInfo query : executingQueries) {
			if (query.getStatus() == QueryStatus.WAITING_FOR_EXECUTION) {
				nbQueries++;
			}
		}

		return nbQueries;
	}

	/**
	 * Returns the count of queries that are not waiting for execution.
	 *
	 * @return the active query count.
	 */
	public synchronized int getNbActiveQueries() {
		int nbQueries = 0;
		for (QueryInfo query : executingQueries) {
			if (query.getStatus() != QueryStatus.WAITING_FOR_EXECUTION) {
				nbQueries++;
			}
		}

		return nbQueries;
	}

	/**
	 * Returns the input rows count.
	 *
	 * @return the input rows count.
	 */
	public synchronized long getSourceInputRowsCount() {
		// Completed queries are already folded into the field by unregisterQuery, so only running
		// queries are added here; a query is never counted in both.
		long count = this.inputRowsCount;
		for (QueryInfo query : executingQueries) {
			count += query.getCumulatedInputTuplesCount();
		}

		return count;
	}

	/**
	 * Returns the input data transfer.
	 *
	 * @return the input data transfer.
	 */
	public synchronized long getSourceInputDataTransfer() {
		long count = this.inputDataTransfer;
		for (QueryInfo query : executingQueries) {
			count += query.getCumulatedInputDataTransfer();
		}

		return count;
	}

	/**
	 * Returns the output rows count.
	 *
	 * @return the output rows count.
	 */
	public synchronized long getOutputRowsCount() {
		long count = this.outputRowsCount;
		for (QueryInfo query : executingQueries) {
			count += query.getNbRows();
		}

		return count;
	}

	/**
	 * Returns the query count using disk.
	 *
	 * @return the query count using disk.
	 */
	public synchronized int getNbQueriesUsingDisk() {
		int count = 0;
		for (QueryInfo query : executingQueries) {
			if (query.isDiskUsed()) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Returns the output data transfer.
	 *
	 * @return the output data transfer.
	 */
	public synchronized long getOutputDataTransfer() {
		long count = this.outputDataTransfer;
		for (QueryInfo query : executingQueries) {
			count += query.getCumulatedOutputDataTransfer();
		}

		return count;
	}

	/**
	 * Returns the memory used count.
	 *
	 * @return the memory used count.
	 */
	public synchronized long getMemoryUsedSize() {
		// Sums each running query's peak usage, not its current usage, so the total can exceed
		// what is in use at this moment.
		long size = 0;

		for (QueryInfo query : executingQueries) {
			if (query.isMemoryUsed()) {
				size += query.getMaxMemoryUsage();
			}
		}

		return size;
	}

	/**
	 * Register a query. If it did not end beeing executed, unregisterQuery must
	 * be called as soon as possible
	 *
	 * @param query
	 *            The query which is being executed
	 */
	public synchronized void registerQuery(QueryInfo query) {
		executingQueries.add(query);
	}

	/**
	 * Unregister a query. A query is fully executed
	 *
	 * @param query
	 *            The query which is being executed
	 */
	public synchronized void unregisterQuery(QueryInfo query) {
		// A query never registered is still recorded into history and statistics.
		if (executingQueries.contains(query)) {
			executingQueries.remove(query);
		}

		List<QueryInfo> executedQueries = null;
		switch (query.getQueryType()) {
		case SQL_QUERY:
			executedQueries = this.executedSQLQueries;
			break;
		case COMMAND:
			executedQueries = this.executedCommands;
			break;
		case PROCEDURE:
			executedQueries = this.executedProcedures;
			break;
		}

		// Throws NullPointerException when the query type is null, because no history list is
		// chosen, so the null check below does not guard this path.
		executedQueries.add(query);

		if (query.getQueryType() != null) {
			this.executionCounts[query.getQueryType().ordinal()]++;
		}

		// Trimming happens right after the add, so the history keeps the newest entries up to the
		// configured size.
		updateHistorySize(query.getQueryType());

		MonitoringInstallParameters p = MonitoringInstallParameters
				.getInstance();
		// Level properties are read again on every call, so changes to their values take effect
		// for the next query without a restart.
		categorizeLevelBasedInfo(QueryWorkloadInfo.QUERY_EXECUTION_TIME, query
				.getTotalTime(), p.getListOfValues(QUERY_EXEC_TIME_LEVELS,
				DELIMITER), query);
		if (query.getException() != null) {
			statisticsInfo[QueryWorkloadInfo.FAILED_QUERY.ordinal()][0]++;
			query.incrementFailedQueries();
		}
		categorizeLevelBasedInfo(
				QueryWorkloadInfo.QUERY_ACCUMULATED_INPUT_CARDINALITY, query
						.getCumulatedInputTuplesCount(), p.getListOfValues(
						QUERY_ACCUMULATED_INPUT_CARDINALITY_LEVELS, DELIMITER),
				query);
		categorizeLevelBasedInfo(
				QueryWorkloadInfo.QUERY_ACCUMULATED_NB_SUBQUERIES, query
						.getNbSubqueries(), p.getListOfValues(
						QUERY_ACCUMULATED_SUBQUERIES_LEVELS, DELIMITER), query);

		// The running totals are updated after removal from executingQueries, which keeps the
		// getters that add running queries to these fields from counting a query twice.
		this.inputRowsCount += query.getCumulatedInputTuplesCount();
		this.inputDataTransfer += query.getCumulatedInputDataTransfer();
		this.outputRowsCount += query.getNbRows();
		this.outputDataTransfer += query.getCumulatedOutputDataTransfer();
	}

	/**
	 * @return the list of running and executed queries
	 */
	public synchronized List<QueryInfo> getQueries() {
		List<QueryInfo> values = new ArrayList<QueryInfo>();
		values.addAll(this.executingQueries);
		// getHistoryQueries trims the history first, so this view reflects the current history
		// size setting.
		values.addAll(getHistoryQueries());

		return values;
	}

	/**
	 * @return the list of running queries
	 */
	public synchronized List<QueryInfo> getRunningQueries() {
		List<QueryInfo> values = new ArrayList<QueryInfo>();
		values.addAll(this.executingQueries);

		return values;
	}

	/**
	 * Returns the history of queries having already an execution.
	 *
	 * @return the history of queries.
	 */
	public synchronized List<QueryInfo> getHistoryQueries() {
		// Update the size of history
		updateHistorySize(QueryType.COMMAND);
		updateHistorySize(QueryType.PROCEDURE);
		updateHistorySize(QueryType.SQL_QUERY);

		List<QueryInfo> values = new ArrayList<QueryInfo>();
		values.addAll(this.executedCommands);
		values.addAll(this.executedProcedures);
		values.addAll(this.executedSQLQueries);

		return values;
	}

	/**
	 * Clear the history of executed queries.
	 */
	public synchronized void clearHistory() {
		executedSQLQueries.clear();
		executedCommands.clear();
		executedProcedures.clear();
	}

	/**
	 * Get the history size for the given type. This method can be used without
	 * synchronization
	 *
	 * @param type
	 * @return the historical memory size.
	 */
	private int getHistorySize(QueryType type) {
		// the same history size is used for every query type
		return ExecutorParameters.getHistorySize();
	}

	/**
	 * Returns the IO usage.
	 *
	 * @return the IO usage.
	 * @throws LeSelectException
	 */
	public synchronized long getIOUsage() throws LeSelectException {
		return GlobalMemoryManagerImpl.getInstance().getDiskUsage();
	}

	/**
	 * This method is used to categorize the level based info.
	 *
	 * @param stat
	 *            the measure for type of the level based measure.
	 * @param value
	 *            the value of this query.
	 * @param levels
	 *            the levels for this type of the query.
	 * @param query
	 *            the query whose level based measure is incremented.
	 */
	private void categorizeLevelBasedInfo(QueryWorkloadInfo stat, long value,
			long[] levels, QueryInfo query) {
		// The row length is fixed on first use; if the configured levels later grow, a value past
		// the old last slot throws ArrayIndexOutOfBoundsException.
		if (statisticsInfo[stat.ordinal()] == null) {
			statisticsInfo[stat.ordinal()] = new int[levels.length + 1];
		}
		int position = 0;
		for (long level : levels) {
			// Buckets are upper-inclusive. With levels {10, 100}, 5 goes to slot 0 ("<=10"), 50 to
			// slot 1 ("[10 ... 100]") and 500 to slot 2 (">100").
			if (value <= level) {
				statisticsInfo[stat.ordinal()][position]++;
				TraceLog.S("Update level based statistic info: " + stat.name()
						+ "[" + (position + 1) + "], " + value);
				if (position == 0) {
					query.incrementLevelBasedMeasure(stat, "<="
							+ Long.toString(level));
				} else {
					query.incrementLevelBasedMeasure(stat, "["
							+ Long.toString(levels[position - 1]) + " ... "
							+ Long.toString(level) + "]");
				}
				return;
			}
			position++;
		}
		// Reached only when the value exceeds every level. An empty level list fails here, because
		// levels[-1] is read.
		statisticsInfo[stat.ordinal()][position]++;
		query.incrementLevelBasedMeasure(stat, ">"
				+ Long.toString(levels[position - 1]));
	}

	/**
	 * Shutdown the server monitoring. Nothing is done.
	 */
	public void shutdown() {

	}

	/**
	 * 
	 * @return the count of queries at the given execution time level.
	 */
	public int getWorkloadInfoForQueryExecutionTime(int level)
			throws LeSelectException {
		// The level is 1-based, so level 1 reads slot 0; level 0 or a level above levels.length +
		// 1 throws ArrayIndexOutOfBoundsException. Before a query has completed the row is still
		// null and the count is 0.
		int[] executionTime = statisticsInfo[QueryWorkloadInfo.QUERY_EXECUTION_TIME.ordinal()];
		return executionTime == null ? 0 : executionTime[level - 1];
	}

	/**
	 * 
	 * @return the count of running queries with the given status.
	 */
	public synchronized int getWorkloadInfoForQueryStatus(QueryInfo.QueryStatus status) {
		int count = 0;
		for (QueryInfo query : executingQueries) {
			if (status == query.getStatus()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * 
	 * @return the count of queries at the given sub-queries level.
	 */
	public int getWorkloadInfoForNbSubqueries(int level)
			throws LeSelectException {
		int[] nbSubqueries = statisticsInfo[QueryWorkloadInfo.QUERY_ACCUMULATED_NB_SUBQUERIES.ordinal()];
		return nbSubqueries == null ? 0 : nbSubqueries[level - 1];
	}

	/**
	 * 
	 * @return the count of failed queries.
	 */
	public int getWorkloadInfoForFailedQuery() {
		return statisticsInfo[QueryWorkloadInfo.FAILED_QUERY.ordinal()][0];
	}

	/**
	 * 
	 * @return the count of queries at the given input cardinality level.
	 */
	public int getWorkloadInfoForInputCardinality(int level) {
		int[] inputCardinality = statisticsInfo[QueryWorkloadInfo.QUERY_ACCUMULATED_INPUT_CARDINALITY.ordinal()];
		return inputCardinality == null ? 0 : inputCardinality[level - 1];
	}

	/**
	 * Recomputes the memory usage levels of the running queries.
	 *
	 * @return the count of running queries at the given memory usage level.
	 */
	public synchronized int getWorkloadInfoForMemoryUsage(int level) {
		// This measure is instantaneous, so the row is discarded and rebuilt from the running
		// queries on each call instead of accumulating.
		this.statisticsInfo[QueryWorkloadInfo.QUERY_INSTANT_MEMORY_USAGE
				.ordinal()] = null;
		for (QueryInfo query : executingQueries) {
			categorizeLevelBasedInfo(
					QueryWorkloadInfo.QUERY_INSTANT_MEMORY_USAGE, query
							.getMaxMemoryUsage(), MonitoringInstallParameters
							.getInstance().getListOfValues(
									QUERY_MEMORY_USAGE_LEVELS, DELIMITER),
					query);
		}
		int[] memoryUsage = statisticsInfo[QueryWorkloadInfo.QUERY_INSTANT_MEMORY_USAGE
				.ordinal()];
		// Stays null only when no query was running during the rebuild.
		if (memoryUsage == null) {
			// no running query
			return 0;
		}
		return memoryUsage[level - 1];
	}

	/**
	 * Update history size for a given query type
	 *
	 * @param type
	 */
	private synchronized void updateHistorySize(QueryType type) {
		List<?> list = null;
		switch (type) {
		case SQL_QUERY:
			list = executedSQLQueries;
			break;
		case COMMAND:
			list = executedCommands;
			break;
		case PROCEDURE:
			list = executedProcedures;
			break;
		}

		int length = getHistorySize(type);
		// A negative configured size is treated as zero, which empties that history.
		if (length < 0) {
			length = 0;
		}

		while (list.size() > length) {
			// Index 0 is the oldest entry because unregisterQuery appends at the end.
			list.remove(0);
		}
	}

	/**
	 * Get SQL query execution information for a given query identifier prefix.
	 *
	 * @param queryIdPrefix
	 *            the query id prefix of the query needing information.
	 * @return the QueryInfo object related to the specified query, or null if
	 *         nothing is ever found for the requested query id prefix.
	 */
	public synchronized QueryInfo getSQLQueryInfo(String queryIdPrefix) {
		// The search runs from newest to oldest, so with several matching ids the most recent one
		// wins; only the retained SQL history is searched.
		for (int i = executedSQLQueries.size() - 1; i >= 0; i--) {
			QueryInfo info = executedSQLQueries.get(i);

			if (info.getQueryID().startsWith(queryIdPrefix)) {
				return info;
			}
		}

		return null;
	}
}
