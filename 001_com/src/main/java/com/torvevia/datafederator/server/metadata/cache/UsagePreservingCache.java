package com.torvevia.datafederator.server.metadata.cache;

import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Usage preserving cache ensures that even in low memory conditions cache entries that are "often"
 * used will still live.
 */
public class UsagePreservingCache<K, V> extends Cache<K, V> {

	public UsagePreservingCache(Loader<K, V> loader) {
		super(loader);
	}

	/**
	 * Returns the value associated with a key
	 * 
	 * The method is synchronized in order to avoid issues while the {@link Priority} is being
	 * updated (note that {@link #getPriority(Object)} and {@link #get(Object)} share the same
	 * {@link Cache} intrinsic lock.)
	 * 
	 * In this class we differ, we check the validity of the content of the cache and update its
	 * content if necessary.
	 * 
	 * @param key a key
	 * @param updatePriority true if we would like its priority to be update in the {@link Cache}
	 * @throws MetaDataException
	 */
	@Override
	synchronized public V get(K key, boolean updatePriority) throws MetaDataException {

		// Same flow as Cache.get, except a strong-tier key whose value is gone is reloaded instead
		// of being returned as null.
		if (updatePriority) {
			++this.requests;
		}
		V value = null;
		Priority priority = priorityMap.get(key);
		// NOT in strong map
		if (priority == null) {
			// Get it from the weak map
			value = weakMap.get(key);

			if (value != null) {
				if (updatePriority) {
					++this.hits;
				}
			}
			else { // the entry is not cached or was reclaimed by the GC
				value = loader.load(key);
				if (value == null) {
					return null;
				}

			}
			if (updatePriority) {
				update(key, value);
			}
		}
		else {
			// Sinon c'est a priori dans la strong map
			value = strongMap.get(key);
			// The strong value may have been dropped by invalidateValue while its priority stays.
			// In that case it is reloaded.
			if (value == null) {
				value = loader.load(key);		
				if (value == null) {
					// The loader no longer knows the key, so the key is fully removed from the
					// cache. The update below still runs, which re-admits the key with a null
					// value when updatePriority is true.
					invalidate(key);
				}

			}

			if (updatePriority) {
				update(key, value);
				++this.hits;
			}
		}
		if (TraceLog.S.wouldTrace()) {
			TraceLog.S(("HIT-RATIO: " + hits + "/" + requests));
		}
		return value;
	}

	/**
	 * Just invalidate the value associated with the key and nothing more: no need to recompute its
	 * priority
	 */
	synchronized public void invalidateValue(K key) {
		// Leaves priorityMap and the queue intact, so the key keeps its usage history and its
		// budget charge.
		strongMap.remove(key);
		weakMap.remove(key);
	}

	synchronized public void invalidateValue(Pattern<K> pattern) {
		ArrayList<K> matchList = new ArrayList<K>();
		Iterator<K> keys = priorityMap.keySet().iterator();

		while (keys.hasNext()) {
			K key = keys.next();
			if (pattern.matches(key)) {
				matchList.add(key);
			}
		}

		// Keys are collected first, so the maps are not modified while their key sets are being
		// iterated.
		keys = weakMap.keySet().iterator();
		while (keys.hasNext()) {
			K key = keys.next();
			if (pattern.matches(key)) {
				matchList.add(key);
			}
		}

		for (K key : matchList) {
			invalidateValue(key);
		}

	}
}
