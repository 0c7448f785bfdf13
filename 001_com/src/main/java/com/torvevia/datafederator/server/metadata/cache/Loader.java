package com.torvevia.datafederator.server.metadata.cache;

import com.torvevia.datafederator.server.metadata.MetaDataException;

/**
 * Returning null means there is no value, and Cache does not store null results.
 */
public interface Loader<K, V> {

	/**
	 * Loads a value from a key
	 */
	public V load(K key) throws MetaDataException;

}
