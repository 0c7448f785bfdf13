package com.torvevia.datafederator.server.api;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Metrics SCOM
 */
public interface LSDriverMetrics {

	/**
	 * Return the current number of active connection from drivers to the server
	 * 
	 * @return Return the current number of active connection
	 */
	public int getConnectionsCount();

	/**
	 * Return the current number of active queries on the sever
	 * 
	 * @return Return the current number of active queries on the sever
	 */
	public int getActiveQueriesCount();

	/**
	 * Return the size of the data in bytes send by the source
	 * 
	 * @return Return the size of the data in bytes send by the source
	 */
	public long getSourceInputDataTransfer();

	/**
	 * Return the the number of rows send by the source
	 * 
	 * @return Return the the number of rows send by the source
	 */
	public long getSourceInputRowsCount();

	/**
	 * Return the current size of the MetadataManager cache <b> IT'S FAKE METHOD : value is fixed</b>
	 * 
	 * @return Return the current size of the MetadataManager cache
	 */
	public long getMetadataCacheSize();

	/**
	 * Return the size of the output data in bytes
	 * 
	 * @return Return the size of the output data in bytes
	 */
	public long getOutputDataTransfer();

	/**
	 * Return the the number of output rows
	 * 
	 * @return Return the the number of output rows
	 */
	public long getOutputRowsCount();

	/**
	 * Return the size of the data send to IOManager
	 * 
	 * @return Return the size of the data send to IOManager
	 */
	public long getDiskUsedSize() throws LeSelectException;

	/**
	 * Return the number of associated queries with the IOManager
	 * 
	 * @return Return the number of associated queries with the IOManager
	 */
	public int getQueriesUsingDiskCount();

	/**
	 * Return the size of the data used in Memory
	 * 
	 * @return Return the size of the data used in Memory
	 */
	public long getMemoryUsedSize();

	/**
	 * Return the number of associated queries with the MemoryPool
	 * 
	 * @return Return the number of associated queries with the MemoryPool
	 */
	public int getQueriesConsumingMemoryCount();

	/**
	 * Return the number of waiting queries
	 * 
	 * @return Return the number of waiting queries
	 */
	public int getWaitingQueriesCount();

	/**
	 * Return the number of active threads
	 * 
	 * @return Return the number of active threads
	 */
	public int getActiveThreadsCount();

	/**
	 * Return the number of failed queries
	 * 
	 * @return Return the number of failed queries
	 */
	public int getFailedQueriesCount();

	/**
	 * Return the number of queries currently being analyzed
	 * 
	 * @return the number of queries currently being analyzed
	 */
	public int getAnalyzingQueriesCount();

	/**
	 * Return the number of queries currently being optimized
	 * 
	 * @return the number of queries currently being optimized
	 */
	public int getOptimizingQueriesCount();

	/**
	 * Return the number of queries currently being executing
	 * 
	 * @return the number of queries currently being executing
	 */
	public int getExecutingQueriesCount();

	/**
	 * Returns the count of active Java connector connections to data sources
	 * 
	 * @return The count of active Java connector connections to data sources
	 */
	public long getActiveConnectorsConnectionsCount() throws LeSelectException;

	/**
	 * Returns the count of Java connectors created on the server
	 * 
	 * @return The count of Java connectors created on the server
	 */
	public long getActiveConnectorsCount() throws LeSelectException;
}
