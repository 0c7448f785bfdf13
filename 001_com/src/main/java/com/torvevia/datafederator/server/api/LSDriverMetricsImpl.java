package com.torvevia.datafederator.server.api;

import com.torvevia.datafederator.server.communication.ebus.managers.threadpolicymanager.IntroscopeThreadPool;
import com.torvevia.datafederator.server.core.connectionmanager.ConnectionManager;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.monitoring.QueryInfo;
import com.torvevia.datafederator.server.monitoring.ServerInfo;
import com.torvevia.datafederator.server.wrappermanager.WrapperManager;

/**
 * LSDriverMetricsImpl implements LSDriverMetrics to have required information for SCOM API/Metrics
 */
public class LSDriverMetricsImpl implements LSDriverMetrics {

	/**
	 * Return the current number of active connection from drivers to the server
	 * 
	 * @return Return the current number of active connection
	 */
	public int getConnectionsCount() {
		// Each getter reads the live component singletons rather than fields, so it reflects
		// whichever instances exist at call time.
		return ConnectionManager.getInstance().getConnectionsCount();
	}

	/**
	 * Return the current number of active queries on the sever
	 * 
	 * @return Return the current number of active queries on the sever
	 */
	public int getActiveQueriesCount() {
		// All ServerInfo getters need ServerInfo to exist; after the driver shuts down,
		// ServerInfo.getInstance's result is not guarded here.
		return ServerInfo.getInstance().getNbActiveQueries();
	}

	/**
	 * Return the number of active threads
	 * 
	 * @return Return the number of active threads
	 */
	public int getActiveThreadsCount() {
		return IntroscopeThreadPool.getNumberOfActiveExecutionThreads();
	}

	/**
	 * Return the size of the data in bytes send by the source
	 * 
	 * @return Return the size of the data in bytes send by the source
	 */
	public long getSourceInputDataTransfer() {
		return ServerInfo.getInstance().getSourceInputDataTransfer();
	}

	/**
	 * Return the the number of rows send by the source
	 * 
	 * @return Return the the number of rows send by the source
	 */
	public long getSourceInputRowsCount() {
		return ServerInfo.getInstance().getSourceInputRowsCount();
	}

	/**
	 * Return the current size of the MetadataManager cache <b> FAKE : value = 20Mo</b>
	 * 
	 * @return Return the current size of the MetadataManager cache
	 */
	public long getMetadataCacheSize() {
		// Constant 20 * 1024 * 1024 = 20971520 bytes, not a measured value. The int product fits
		// before widening to long.
		return 20 * 1024 * 1024;
	}

	/**
	 * Return the size of the output data in bytes
	 * 
	 * @return Return the size of the output data in bytes
	 */
	public long getOutputDataTransfer() {
		return ServerInfo.getInstance().getOutputDataTransfer();
	}

	/**
	 * Return the the number of output rows
	 * 
	 * @return Return the the number of output rows
	 */
	public long getOutputRowsCount() {
		return ServerInfo.getInstance().getOutputRowsCount();
	}

	/**
	 * Return the number of associated queries with the IOManager
	 * 
	 * @return Return the number of associated queries with the IOManager
	 */
	public int getQueriesUsingDiskCount() {
		return ServerInfo.getInstance().getNbQueriesUsingDisk();
	}

	/**
	 * Return the size of the data send to IOManager
	 * 
	 * @return Return the size of the data send to IOManager
	 */
	public long getDiskUsedSize() throws LeSelectException {
		return ServerInfo.getInstance().getIOUsage();
	}

	/**
	 * Return the number of associated queries with the MemoryPool
	 * 
	 * @return Return the number of associated queries with the MemoryPool
	 */
	public int getQueriesConsumingMemoryCount() {
		return ServerInfo.getInstance().getNbQueriesUsingMemory();
	}

	/**
	 * Return the size of the data used in Memory
	 * 
	 * @return Return the size of the data used in Memory
	 */
	public long getMemoryUsedSize() {
		return ServerInfo.getInstance().getMemoryUsedSize();
	}

	/**
	 * Return the number of waiting queries
	 * 
	 * @return Return the number of waiting queries
	 */
	public int getWaitingQueriesCount() {
		return ServerInfo.getInstance().getNbWaitingQueries();
	}

	/**
	 * Return the number of failed queries
	 * 
	 * @return Return the number of failed queries
	 */
	public int getFailedQueriesCount() {
		// Returns the failed-query figure taken from ServerInfo's workload info.
		return ServerInfo.getInstance().getWorkloadInfoForFailedQuery();
	}

	/**
	 * Return the number of queries currently being analyzed
	 * 
	 * @return the number of queries currently being analyzed
	 */
	public int getAnalyzingQueriesCount() {
		// The analyzing, optimizing and executing counts all come from one ServerInfo method,
		// filtered by query status.
		return ServerInfo.getInstance().getNbExecutingQueries(QueryInfo.QueryStatus.ANALYZING);
	}

	/**
	 * Return the number of queries currently being executing
	 * 
	 * @return the number of queries currently being executing
	 */
	public int getExecutingQueriesCount() {
		return ServerInfo.getInstance().getNbExecutingQueries(QueryInfo.QueryStatus.EXECUTING);
	}

	/**
	 * Return the number of queries currently being optimized
	 * 
	 * @return the number of queries currently being optimized
	 */
	public int getOptimizingQueriesCount() {
		return ServerInfo.getInstance().getNbExecutingQueries(QueryInfo.QueryStatus.OPTIMIZING);
	}

	/**
	 * Returns the count of active Java connector connections to data sources
	 * 
	 * @return The count of active Java connector connections to data sources
	 */
	public long getActiveConnectorsConnectionsCount() throws LeSelectException {
		// Counts entries in the wrapper manager's proxy connection info, one per active connector
		// connection.
		return WrapperManager.getInstance().getWrapperProxyConnectionsInfo().size();
	}

	/**
	 * Returns the count of Java connectors created on the server
	 * 
	 * @return The count of Java connectors created on the server
	 */
	public long getActiveConnectorsCount() throws LeSelectException {
		// Counts entries in the wrapper manager's proxy info, one per connector created.
		return WrapperManager.getInstance().getProxiesInfo().size();
	}
}
