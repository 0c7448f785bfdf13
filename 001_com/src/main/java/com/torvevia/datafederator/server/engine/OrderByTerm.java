package com.torvevia.datafederator.server.engine;

/**
 * Order by term.
 *
 */
public interface OrderByTerm {
	/**
	 * Get the index.
	 * @return the index.
	 */
	public int getIndex();
	/**
	 * Test if ascending.
	 * @return <code>true</code> if this term is in ascending order.
	 */
	public boolean isAscending();
}
