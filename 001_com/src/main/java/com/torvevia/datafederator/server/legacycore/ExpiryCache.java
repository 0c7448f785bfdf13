/*
 * Each object is mapped both by its Reference and by its ID string, so callers can look it up
 * either way; the add, deprecate, remove and eviction paths update both maps together. A single
 * daemon evicter thread serves every cache and is created in the static block when the class first
 * loads. Each constructor registers its instance in INSTANCES, and shutdown unregisters it. On
 * each cycle the thread snapshots INSTANCES and, for each cache, drops the oldest free entries
 * whose idle time has run out. Every successful add, checkOut or checkOutByID must be paired with
 * one checkIn.
 */
package com.torvevia.datafederator.server.legacycore;

import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps reference-counted objects; an object with no users moves to the free list and is evicted
 * after maxIdleTime of idleness. An object deprecated while in use is held apart until its last
 * user checks it in. All map and list state is guarded by lock; activate and passivate run
 * under it, and removal callbacks run outside it.
 */
public class ExpiryCache {

    /**
     * Key of the install parameter that sets the evicter's sleep time; the value is passed to
     * Thread.sleep, so it is in milliseconds.
     */
    private final static String CACHE_EVICTER_CYCLE_TIME =
        "com.torvevia.datafederator.core.cache_evicter_cycle_time";

    /**
     * Registering with INSTANCES makes this cache visible to the shared evicter thread.
     * maxIdleTime is compared with System.currentTimeMillis values, so it is in milliseconds.
     */
    public ExpiryCache(String name, long maxIdleTime, CacheObserver cacheObserver) {
        super();
        
        this.name = name;
        this.maxIdleTime = maxIdleTime;
        this.cacheObserver = cacheObserver;
        
        register(this);
    }

    public String getName() {
        return this.name;
    }

    /**
     * The new entry starts with count 1, so the caller that adds an object already holds it, and
     * the entry stays off the free list until that caller calls checkIn. A second add with a
     * reference already in validObjects throws. An ID already in validObjectIds is not checked,
     * and its mapping is replaced by the new reference.
     */
    public void add(Cacheable object) throws LeSelectException {
    	if (TraceLog.S.wouldTrace()) { TraceLog.S("Adding object with ref : " + object.getReference()); }
        
        synchronized (lock) {
            if (!this.validObjects.containsKey(object.getReference())) {
                this.validObjects.put(object.getReference(), new CacheEntry(object));
                this.validObjectIds.put(object.getID(), object.getReference());
            } else {
                throw new LeSelectInternalException("a valid object with the same reference is already in the cache");
            }
        }
    }

    /**
     * Returns null when the reference is unknown or deprecated. Only the checkout that takes the
     * count from 0 calls activate, and it does so under the lock.
     */
    public Cacheable checkOut(Reference reference) throws LeSelectException {
        if (TraceLog.S.wouldTrace()) { TraceLog.S("CheckOut object with ref : " + reference); }

        CacheEntry entry = null;

        synchronized (lock) {
            entry = this.validObjects.get(reference);
            if (entry == null) {
                return null;
            }

            // An entry with count 0 is on freeEntries. It is taken off the list before activate,
            // so the evicter, which needs the same lock, can no longer expire it.
            if (entry.getCount() == 0) {
            	if (TraceLog.S.wouldTrace()) { TraceLog.S("Object with ref " + reference + " no longer free"); }
                this.freeEntries.remove(entry);
                entry.getValue().activate();
            }
            // The count is raised under the lock, so no other thread sees the entry with count 0
            // once it is off the free list.
            entry.acquire();
        }

        // The object is returned after the lock is released. The raised count keeps it from being
        // evicted, or removed by remove, in the meantime.
        return entry.getValue();
    }

    /**
     * Follows the same steps as checkOut but resolves the ID through validObjectIds first. Returns
     * null if the ID is unknown or its reference no longer has a valid entry.
     */
    public Cacheable checkOutByID(String id) throws LeSelectException {
    	if (TraceLog.S.wouldTrace()) { TraceLog.S("CheckOut object with id : " + id); }

        CacheEntry entry = null;

        synchronized (lock) {
            Reference reference = this.validObjectIds.get(id);
            if (reference == null) {
                return null;
            }
            entry = this.validObjects.get(reference);
            if (entry == null) {
                return null;
            }

            if (entry.getCount() == 0) {
            	if (TraceLog.S.wouldTrace()) { TraceLog.S("Object with ref " + reference + " no longer free"); }
                this.freeEntries.remove(entry);
                entry.getValue().activate();
            }
            entry.acquire();
        }

        return entry.getValue();
    }
    

    /**
     * Looks in deprecatedObjects first, keyed by the object itself, because a deprecated entry is
     * no longer in validObjects under its reference. An object found in neither map raises
     * LeSelectFatalError.
     */
    public void checkIn(Cacheable object) throws LeSelectFatalError {
    	if (TraceLog.S.wouldTrace()) { TraceLog.S("CheckIn object: " + object); }

        CacheEntry entry = null;
        boolean isNowRemoved = false;

        synchronized (lock) {
            entry = this.deprecatedObjects.get(object);
            if (entry == null) {
                entry = this.validObjects.get(object.getReference());
                if (entry == null) {
                    throw new LeSelectFatalError("checkIn Error: reference not found in the cache");
                }
                
                entry.release();
                if (entry.getCount() == 0) {
                	if (TraceLog.S.wouldTrace()) { TraceLog.S("Object added to free list"); }
                    // Appending keeps freeEntries sorted by release time, since release has just
                    // stamped the current time. The evicter relies on this order when it only
                    // checks the head of the list.
                    this.freeEntries.add(entry);
                    entry.getValue().passivate();
                }
            } else {
            	if (TraceLog.S.wouldTrace()) { TraceLog.S("Found deprecated object: " + object); }
                entry.release();
                if (entry.getCount() == 0) {
                	if (TraceLog.S.wouldTrace()) { TraceLog.S("Deprecated object is no longer used. Removing it now."); }
                    // A deprecated entry never goes to the free list. When its last user returns
                    // it, it leaves the cache for good and is notified outside the lock below.
                    this.deprecatedObjects.remove(object);
                    isNowRemoved = true;
                }
            }
        }

        // entry is still set from the locked block, so removed() and the observer run here without
        // holding lock.
        if (isNowRemoved) {
            notifyRemoval(entry.getValue());
        }
    }

    /**
     * Detaches the entry from both valid maps, so later checkOut calls for this reference or ID
     * return null and a new object may be added under the same reference. Returns true whether the
     * object is removed now (count 0) or parked in deprecatedObjects until its users check it in.
     * Returns false only for an unknown reference.
     */
    public boolean deprecate(Reference reference) throws LeSelectException {
        CacheEntry entry = null;
        boolean isNowRemoved = false;

        synchronized (lock) {
            entry = this.validObjects.remove(reference);
            if (entry == null) {
                return false;
            }
            
            this.validObjectIds.remove(entry.getValue().getID());
            
            if (entry.getCount() == 0) {
            	if (TraceLog.S.wouldTrace()) { TraceLog.S("Deprecated object with ref " + reference + " is no longer used. Removing it now."); }
                // An idle entry is also on freeEntries and must be taken off, or the evicter would
                // later try to expire it a second time.
                this.freeEntries.remove(entry);
                isNowRemoved = true;
            } else {
                this.deprecatedObjects.put(entry.getValue(), entry);
                if (TraceLog.S.wouldTrace()) { TraceLog.S("Object with ref " + reference + " is now deprecated"); }
            }
        }

        if (isNowRemoved) {
            notifyRemoval(entry.getValue());
        }

        return true;
    }

    /**
     * Has the same outcomes as deprecate but resolves the reference from the ID. Returns false if
     * the ID is unknown or its reference has no valid entry.
     */
    public boolean deprecateByID(String id) throws LeSelectException {
        CacheEntry entry = null;
        boolean isNowRemoved = false;


        synchronized (lock) {
        	// take from the id map first, then from the object map
            Reference reference = this.validObjectIds.get(id);
            if (reference == null) {
                return false;
            }
            
            entry = this.validObjects.remove(reference);
            if (entry == null) {
                return false;
            }

            // remove from by-id-map..
            this.validObjectIds.remove(id);
            
            if (entry.getCount() == 0) {
            	if (TraceLog.S.wouldTrace()) { TraceLog.S("Deprecated object with ref " + reference + " is no longer used. Removing it now."); }
                this.freeEntries.remove(entry);
                isNowRemoved = true;
            } else {
                this.deprecatedObjects.put(entry.getValue(), entry);
                if (TraceLog.S.wouldTrace()) { TraceLog.S("Object with ref " + reference + " is now deprecated"); }
            }
        }

        if (isNowRemoved) {
            notifyRemoval(entry.getValue());
        }

        return true;
    }

    /**
     * Removes only an idle valid entry. An entry with any user throws LeSelectInternalException
     * and stays in the cache. A deprecated object has already left validObjects, so false is
     * returned for it.
     */
    public boolean remove(Reference reference) throws LeSelectException {
        CacheEntry entry = null;

        synchronized (lock) {
            entry = this.validObjects.get(reference);

            if (entry == null) {
            	if (TraceLog.S.wouldTrace()) { TraceLog.S("No object with reference: " + reference); }
                return false;
            }

            if (entry.getCount() != 0) {
                if (TraceLog.S.wouldTrace()) { TraceLog.S("Object " + reference + " is still in use"); }
                throw new LeSelectInternalException("Object " + reference + " is still in use");
            }
            
            if (TraceLog.S.wouldTrace()) { TraceLog.S("Removing object with ref " + reference); }
            this.validObjects.remove(reference);
            this.validObjectIds.remove(entry.getValue().getID());
            this.freeEntries.remove(entry);
        }

        notifyRemoval(entry.getValue());

        return true;
    }

    public long getMaxIdleTime() {
        return this.maxIdleTime;
    }

    /**
     * The visitor runs while this cache's lock is held, so cache calls from other threads wait
     * until it returns. Valid entries are reported as active with their count, or as inactive with
     * their release timestamp; each deprecated entry is then reported with its count.
     */
    public void accept(CacheableVisitor visitor) throws LeSelectException {
        synchronized (lock) {
            Iterator it = this.validObjects.values().iterator();

            while (it.hasNext()) {
                CacheEntry entry = (CacheEntry) it.next();

                if (entry.getCount() > 0) {
                    visitor.visitActive(entry.getValue(), entry.getCount());
                } else {
                    visitor.visitInactive(entry.getValue(), entry.getTimestamp());
                }
            }

            it = this.deprecatedObjects.values().iterator();
            while (it.hasNext()) {
                CacheEntry entry = (CacheEntry) it.next();
                visitor.visitDeprecated(entry.getValue(), entry.getCount());
            }
        }
    }

    /**
     * Unregisters first so the evicter stops visiting this cache, then empties the maps under the
     * lock and notifies every valid and deprecated entry outside it. Free entries are also in
     * validObjects, so each object is notified once. Entries still checked out are logged but
     * notified all the same, and a later checkIn for them throws.
     */
    public void shutdown() {
    	TraceLog.S("Shutting down");
        unregister(this);

        List<CacheEntry> allEntries = null;

        synchronized (lock) {
            allEntries = new ArrayList<CacheEntry>(this.validObjects.size() + this.deprecatedObjects.size());
            allEntries.addAll(this.validObjects.values());
            allEntries.addAll(this.deprecatedObjects.values());

            this.validObjects.clear();
            this.deprecatedObjects.clear();
            this.freeEntries.clear();
        }

        Iterator it = allEntries.iterator();
        while (it.hasNext()) {
            CacheEntry entry = (CacheEntry) it.next();

            if (entry.getCount() != 0) {
                TraceLog.Warning("Found an object still referenced at cache shutdown: " + entry.getHumanReadable());
            }
            notifyRemoval(entry.getValue());
        }
        TraceLog.S("Shut down ok");
    }
    

    /**
     * Holds one cached object with its user count and the time it last became idle. acquire and
     * release are called only under the owning cache's lock.
     */
    private class CacheEntry {

        CacheEntry(Cacheable value) {
            super();
            this.value = value;
            
            if (TraceLog.S.wouldTrace()) { TraceLog.S("New CacheEntry for " + value); }
        }

        int getCount() {
            return this.count;
        }

        Cacheable getValue() {
            return this.value;
        }

        long getTimestamp() {
            return this.timestamp;
        }

        /**
         * Clears the timestamp when the entry leaves the idle state, so a timestamp of 0 marks an
         * entry in use.
         */
        void acquire() {
            if (this.count == 0) {
                this.timestamp = 0L;
            }

            this.count++;
            
            if (TraceLog.S.wouldTrace()) { TraceLog.S("Acquire (" + this.count + ") for " + value); }
        }

        /**
         * Stamps the current time when the count falls to 0; the evicter adds maxIdleTime to this
         * value.
         */
        void release() {
            if (this.count < 0) {
                throw new LeSelectFatalError("Internal error");
            }

            this.count--;
            if (this.count == 0) {
                this.timestamp = System.currentTimeMillis();
            }
            
            if (TraceLog.S.wouldTrace()) { TraceLog.S("Release (" + this.count + ") for " + value); }
        }

        public String toString() {
            return getHumanReadable();
        }

        String getHumanReadable() {
            return this.value.getReference().getHumanReadable() + " [" + this.count + "]";
        }

        private final Cacheable value;

        /**
         * Starts at 1 because add leaves the object checked out by its caller.
         */
        private int count = 1;

        private long timestamp = 0L;
    }

    
    private String name;

    private long maxIdleTime;

    private Map<Reference, CacheEntry> validObjects = new HashMap<Reference, CacheEntry>();
    
    private Map<String, Reference> validObjectIds = new HashMap<String, Reference>();

    /**
     * Holds idle valid entries, oldest release first. As an ArrayList, taking an entry out in
     * checkOut or deprecate scans the list.
     */
    private List<CacheEntry> freeEntries = new ArrayList<CacheEntry>();

    /**
     * Holds entries deprecated while still in use, keyed by the object so that checkIn can find
     * them without a reference lookup.
     */
    private Map<Cacheable, CacheEntry> deprecatedObjects = new HashMap<Cacheable, CacheEntry>();

    private CacheObserver cacheObserver;

    /**
     * Guards the four collections above.
     */
    private Object lock = new Object();
    

    private static final long EVICTER_CYCLE_TIME;

    private static final Thread EVICTER;

    /**
     * Lists every registered cache. It is guarded by its own monitor, not by any cache lock.
     */
    private static final List<ExpiryCache> INSTANCES = new ArrayList<ExpiryCache>();

    static {
        // Read once at class load; every cache shares this cycle time.
        EVICTER_CYCLE_TIME = CoreInstallParameters.getInstance().getInt(CACHE_EVICTER_CYCLE_TIME);

        EVICTER = new Thread() {

            public void run() {
                // Loops for the life of the JVM. An interrupt only cuts the current sleep short
                // and triggers an early sweep.
                while (true) {
                    try {
                        sleep(ExpiryCache.EVICTER_CYCLE_TIME);
                    } catch (InterruptedException ie) {
                        // Nothing to do here : break this sleep
                    }
                    ExpiryCache.removeExpiredObjects();
                }
            }
        };

        EVICTER.setName("CacheEvicter");
        EVICTER.setPriority(Thread.MIN_PRIORITY);
        // Daemon status lets the JVM exit while this loop is still running.
        EVICTER.setDaemon(true);
        EVICTER.start();

        if (TraceLog.S.wouldTrace()) { TraceLog.S("Thread " + EVICTER.getName() + " started"); }
    }

    
    private static void register(ExpiryCache cache) {
        synchronized (INSTANCES) {
            INSTANCES.add(cache);
        }
    }

    private static void unregister(ExpiryCache cache) {
        synchronized (INSTANCES) {
            INSTANCES.remove(cache);
        }
    }

    private static void removeExpiredObjects() {
        List<ExpiryCache> theCopy = null;
        synchronized (INSTANCES) {
            // Copying lets register and unregister proceed while caches are swept, and keeps a
            // cache that unregisters mid-sweep from disturbing the iteration.
            theCopy = new ArrayList<ExpiryCache>(INSTANCES);
        }

        Iterator<ExpiryCache> it = theCopy.iterator();
        while (it.hasNext()) {
            ExpiryCache cache = it.next();
            removeExpiredObjects(cache);
        }
    }

    private static void removeExpiredObjects(ExpiryCache cache) {
        // Time is read once per cache per sweep. An entry expires once its release time plus
        // maxIdleTime is strictly earlier. For example, an entry released at 1000 with maxIdleTime
        // 500 survives a sweep at 1500 and goes at 1501.
        long currentTime = System.currentTimeMillis();
        if (TraceLog.S.wouldTrace()) { TraceLog.S("Removing expired objects for cache: " + cache.getName()); }

        List<Cacheable> expiredObjects = new ArrayList<Cacheable>();
        synchronized (cache.lock) {
            // freeEntries is ordered from the entry which expires first
            // to the entry which expires last.
            while (!cache.freeEntries.isEmpty()
                && cache.freeEntries.get(0).getTimestamp() + cache.maxIdleTime < currentTime) {
                CacheEntry entry = cache.freeEntries.get(0);
                Reference reference = entry.getValue().getReference();
                if (TraceLog.S.wouldTrace()) { TraceLog.S("Object '" + reference + "' has expired"); }
                cache.validObjects.remove(reference);
                cache.validObjectIds.remove(entry.getValue().getID());
                cache.freeEntries.remove(0);

                // Add the object to the list of expired objects
                // Note : This list must be processed outside the "synchronized" block.
                expiredObjects.add(entry.getValue());
            }
        }

        Iterator it = expiredObjects.iterator();
        while (it.hasNext()) {
            Cacheable object = (Cacheable) it.next();
            cache.notifyRemoval(object);
        }
    }

    /**
     * Every call site runs this after releasing lock, so the object's removed() and the observer's
     * update do not block other cache callers.
     */
    private void notifyRemoval(Cacheable cacheable) {
        if (TraceLog.S.wouldTrace()) { TraceLog.S("Notifying removal for: " + cacheable); }
        
        cacheable.removed();
        this.cacheObserver.update(cacheable, CacheObserver.REMOVED);
    }
    

}
