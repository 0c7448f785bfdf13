package com.torvevia.datafederator.server.engine.executor;

/**
 * Node that keeps a computed result; clear drops it.
 */
public interface Cache	{
	/**
	 * Clear the cached result
	 */
	public void clear();
}
