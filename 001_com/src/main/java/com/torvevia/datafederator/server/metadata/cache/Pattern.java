package com.torvevia.datafederator.server.metadata.cache;

/**
 * Defines a pattern to find entries in a {@link Cache}
 */
public interface Pattern<E> {

	/**
	 * Used by Cache to select keys for lookup or invalidation.
	 */
	public boolean matches(E pattern);
	
}
