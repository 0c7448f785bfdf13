package com.torvevia.datafederator.server.engine;

/**
 * Query.
 *
 */
public interface Query {
	/**
	 * Get the result type of this query.
	 * @return the result type
	 */
	public ResultType getResultType();
	
	/**
	 * Releases the query's resources; call it when the query is no longer needed.
	 */
	public void close();
}
