package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.engine.QueryCursor;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Interface extending MemoryManager, specialised for the execution of a {@link QueryCursor}.
 */
public interface GlobalMemoryManager extends
		MemoryManager<QueryCursor, QueryMemoryManager> {
	/**
	 * This method shuts down the service associated to this GlobalMemoryManager
	 * 
	 * @throws LeSelectException
	 */
	abstract public void shutdown() throws LeSelectException;

	/**
	 * 
	 * @return status of the memory manager
	 * @throws LeSelectException
	 */
	abstract public String status() throws LeSelectException;

	/**
	 * @return The statistics about the LeSelect server as a result set.
	 * @throws LeSelectException If an error occurs while getting the statistics.
	 */
	public abstract LSResultSet statistics(ServerQueryContext pCallerContext) throws LeSelectException;

	/**
	 * Get a list of the operators executing in the server at this time
	 * 
	 * @return A list of the operators and parent queries executing at this
	 *         moment in LeSelect as a result set.
	 * @throws LeSelectException If an error occurs while getting the operators info
	 */
	public abstract LSResultSet operatorsInfo(ServerQueryContext pCallerContext) throws LeSelectException;

	/**
	 * Get a list of the queries executing in the server at this time
	 * 
	 * @return A list of the queries executing at this moment in LeSelect as a
	 *         ResultSet.
	 * @throws LeSelectException If an error occurs while getting the query info
	 */
	public abstract LSResultSet queryInfo(ServerQueryContext pCallerContext) throws LeSelectException;

	/**
	 * A query is unregistered, so its resources are no more reserved.
	 * 
	 * @param cursor
	 */
	abstract public boolean unregister(QueryCursor cursor);
}
