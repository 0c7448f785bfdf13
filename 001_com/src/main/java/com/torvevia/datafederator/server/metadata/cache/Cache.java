package com.torvevia.datafederator.server.metadata.cache;

import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.WeakHashMap;

/**
 * Values live either in strongMap, tracked by priorityMap and priorityQueue, or in weakMap, where
 * the garbage collector may reclaim them. A key held in priorityMap is in the strong tier.
 */
public class Cache<K, V>  {

	private static final long INITIAL_CAPACITY = 20 * 1024 * 1024; // 20Mo

	/**
	 * Maximum capacity for the cache
	 */
	protected long capacity = INITIAL_CAPACITY;

	/**
	 * Average size of a cached value
	 */
	final static int VALUE_SIZE = 1000;

	/**
	 * Number of requests
	 */
	protected long requests = 0;

	public long getCapacity() {
		return this.capacity;
	}
	
	/**
	 * Number of hits
	 */
	protected long hits = 0;
	
	
	public long getRequests()
	{
		return this.requests;
	}
	
	public long getHits()
	{
		return this.hits;
	}

	/**
	 * Internal reference map to prevent to reclaim strong affected priority of a entry of the cache
	 */
	protected Map<K, V> strongMap;

	/**
	 * Internal map storing weak references of the entries of the cache (reclaimed under low
	 * memory conditions)
	 */
	protected WeakHashMap<K, V> weakMap;

	/**
	 * Priority references associated with keys (needed by strongMap)
	 */
	Map<K, Priority> priorityMap;

	/**
	 * Queue (ordered) used to keep track of the keys to reclaim in the case a new entry must be
	 * added while capacity does not allow it
	 */
	PriorityQueue<Priority> priorityQueue;

	/**
	 * Computes priorities based on clock
	 */
	PriorityManager priorityManager;

	/**
	 * Loader used to load values that are not cached
	 */
	protected Loader<K, V> loader;

	/**
	 * Constructs a {@link Cache} with a given loader
	 * 
	 * The {@link Cache} will first request values to load before caching them
	 * 
	 * @param loader the loader that will be used
	 */
	public Cache(Loader<K, V> loader) {
		this.loader = loader;
		strongMap = new HashMap<K, V>();
		weakMap = new WeakHashMap<K,V>();
		priorityMap = new HashMap<K, Priority>();
		priorityQueue = new PriorityQueue<Priority>();
		priorityManager = new PriorityManager();
	}

	/**
	 * Returns the priority associated with a key
	 * 
	 * The method is synchronized in order to avoid issues while the {@link Priority} is being
	 * updated (not that {@link #getPriority(Object)} and {@link #get(Object)} share the same
	 * {@link Cache} intrinsic lock.
	 * 
	 * @param key a key
	 */
	synchronized public Priority getPriority(K key) {
		return priorityMap.get(key);
	}

	/**
	 * Returns the value associated with a key and updates its priority
	 */
	synchronized public V get(K key) throws MetaDataException {
		return get(key, true);
	}

	/**
	 * Returns the value associated with a key
	 * 
	 * The method is synchronized in order to avoid issues while the {@link Priority} is being
	 * updated (note that {@link #getPriority(Object)} and {@link #get(Object)} share the same
	 * {@link Cache} intrinsic lock.)
	 * 
	 * @param key a key
	 * @param updatePriority true if we would like its priority to be update in the {@link Cache}
	 * @throws MetaDataException
	 */
	synchronized public V get(K key, boolean updatePriority) throws MetaDataException {
		if (updatePriority) {
			// Only calls that update priority count toward the hit ratio, so a lookup with
			// updatePriority false leaves both counters unchanged.
			++requests;
		}
		V value = null;
		Priority priority = priorityMap.get(key);
		// NOT in strong map
		if (priority == null) {
			// Get it from the weak map
			value = weakMap.get(key);

			if (value != null) {
				if (updatePriority) {
					++hits;
				}
			}
			else {
				// On a miss in both tiers the loader is called. A null result is returned without
				// caching, so the key is loaded again on the next call.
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
			if (updatePriority) {
				update(key, value);
				++hits;
			}
		}
		if (TraceLog.S.wouldTrace()) {
			TraceLog.S(("HIT-RATIO: " + hits + "/" + requests));
		}
		return value;
	}

	synchronized public List<K> getKeys(Pattern<K> keyPattern) throws MetaDataException {
		List<K> result = new ArrayList<K>();
		for (K key : priorityMap.keySet()) {
			if (keyPattern.matches(key)) {
				result.add(key);
			}
		}
		return result;
	}

	/**
	 * Update a entry in the cache according to its usage
	 */
	synchronized protected void update(K key, V value) throws MetaDataException {
		Priority priority = priorityMap.get(key);
		if (priority == null) {
			// Capacity is a remaining budget that is charged VALUE_SIZE per strong entry, whatever
			// the real size of the value. With the default of 20 * 1024 * 1024, that gives 20971
			// strong entries.
			if (allocate(VALUE_SIZE)) {
				priority = priorityManager.createCurrentPriority();
				priority.setTarget(key);
				priorityQueue.add(priority);
				priorityMap.put(key, priority);
				strongMap.put(key, value);
			}
			else {
				Priority min = priorityQueue.peek();
				// The budget is exhausted but nothing is held strongly, which can happen after
				// setCapacity lowers it. The entry is then admitted anyway, without charging the
				// budget.
				if (min == null) {
					priority = priorityManager.createCurrentPriority();
					priority.setTarget(key);
					priorityQueue.add(priority);
					priorityMap.put(key, priority);
					strongMap.put(key, value);
				}
				else {
					// The weakest strong entry still ranks at or above a fresh single use, so the
					// new value goes to the weak tier only.
					if (min.compareTo(priorityManager.getCurrentPriority()) >= 0) {

						weakMap.put(key, value);
					}
					else {
						// Reuse the lowest priority for the new entry and demote the old one to the weak map
						K oldKey = (K) min.getTarget();
						// The Priority is removed before reset and re-added afterwards, because
						// PriorityQueue does not reorder an element whose ordering changes while
						// it is inside.
						priorityQueue.remove(min);
						min.reset();
						min.setTarget(key);
						priorityQueue.add(min);
						priorityMap.put(key, min);
						priorityMap.remove(oldKey);
						V oldValue = strongMap.remove(oldKey);
						weakMap.put(oldKey, oldValue);
						strongMap.put(key, value);
					}
				}

			}
		}
		else {
			// Same rule applies here: the entry is re-inserted after update() so that the heap
			// order matches the new value.
			priority.update();
			priorityQueue.remove(priority);
			priorityQueue.add(priority);
		}
		if (TraceLog.S.wouldTrace()) {
			TraceLog.S(("HIT-RATIO: " + hits + "/" + requests));
		}
	}

	synchronized public void invalidateAll(Pattern<K> keyPattern) throws MetaDataException {
		ArrayList<K> keysToRemove = new ArrayList<K>();
		Iterator<K> keys = priorityMap.keySet().iterator();
		while (keys.hasNext()) {
			K key = keys.next();
			if (keyPattern.matches(key)) {
				keysToRemove.add(key);
			}
		}
		// Weak keys are matched as well. Keys are collected first and removed afterwards, because
		// invalidate() modifies these maps during iteration.
		keys = weakMap.keySet().iterator();
		while (keys.hasNext()) {
			K key = keys.next();
			if (keyPattern.matches(key)) {
				keysToRemove.add(key);
			}
		}
		for (K key : keysToRemove) {
			invalidate(key);
		}
	}

	synchronized public void invalidate(K key) throws MetaDataException {
		Priority priority = priorityMap.remove(key);
		weakMap.remove(key);
		if (priority != null) {
			priorityQueue.remove(priority);
			strongMap.remove(key);
			// Only strong entries return budget, mirroring the allocate() done when they were
			// admitted. Removing weak entries frees nothing.
			free(VALUE_SIZE);
		}
	}

	/**
	 * Allocates an amount of memory if available within the capacity
	 * 
	 * Returns false if memory cannot be allocated
	 */
	private boolean allocate(int size) {
		// Refuses any allocation that would take the remaining budget below zero. A budget of
		// exactly size succeeds and leaves zero.
		if ((capacity - size) >= 0) {
			capacity -= size;
			return true;
		}
		return false;
	}

	/**
	 * Frees an amount of memory
	 */
	private void free(int size) {
		capacity += size;
	}

	/**
	 * Modifies the capacity of the cache
	 * 
	 * If capacity is modified, no other modifications will be done upon the cache.
	 * 
	 * @param capacity the new capacity
	 */
	synchronized public void setCapacity(long capacity) {
		// Overwrites the remaining budget directly. Entries already held are neither charged
		// against it nor evicted.
		this.capacity = capacity;
	}

	synchronized public void resetHitRatio() {
		hits = 0;
		requests = 0;
	}
	/**
	 * Cleans the cache
	 * 
	 * The cache will be empty and the hit ratio will be reset
	 */
	synchronized public void clear() {
		// No entry is charged any more, so the whole budget is given back.
		capacity = INITIAL_CAPACITY;
		priorityMap.clear();
		priorityQueue.clear();
		strongMap.clear();
		weakMap.clear();
		resetHitRatio();		
	}

}
