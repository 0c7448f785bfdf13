package com.torvevia.datafederator.server.metadata.database.cache;

import com.torvevia.datafederator.server.metadata.ColumnID;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.MetadataVersion;
import com.torvevia.datafederator.server.metadata.TableID;
import com.torvevia.datafederator.server.metadata.cache.Pattern;
import com.torvevia.datafederator.server.metadata.cache.Priority;
import com.torvevia.datafederator.server.metadata.cache.PriorityManager;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.WeakHashMap;

/**
 * Size-bounded cache of table and column metadata. Each strongly held entry has a Priority in a
 * map and a min-queue, charged as fixed units against capacity (1000 per table, 100 per column, so
 * 20MB fits 20971 tables alone). Evicted or refused entries go to weak maps, which the garbage
 * collector may clear.
 */
public class MetaDataCache
{
    /** Initial cache capacity (20MB). **/
    public static final long INITIAL_CACHE_CAPACITY = 20971520L;

    /** Default table size. **/
    static final int TABLE_SIZE = 1000;

    /** Default column size. **/
    static final int COLUMN_SIZE = 100;

    /**
     * Remaining budget in abstract units, not measured bytes; allocate lowers it and free raises
     * it.
     */
    private long capacity = INITIAL_CACHE_CAPACITY;

    private long tableRequest = 0;
    private long tableHit = 0;
    private long columnRequest = 0;
    private long columnHit = 0;

    /** Cache table metadata. **/
    private Map<TableID, CachedTableMetaData> tableMap = new HashMap<TableID, CachedTableMetaData>();
    /**
     * Holds entries without a priority; the GC may drop them once their key is no longer
     * referenced.
     */
    private WeakHashMap<TableID, CachedTableMetaData> weakTableMap = new WeakHashMap<TableID, CachedTableMetaData>();

    /** Cache table priorities. */
    Map<TableID, Priority> tablePriorityMap = new HashMap<TableID, Priority>();
    /**
     * Head is the lowest priority, the first to be evicted.
     */
    PriorityQueue<Priority> tablePriorityQueue = new PriorityQueue<Priority>();

    /** Cache column metadata. */
    private Map<ColumnID, CachedColumnMetaData> columnMap = new HashMap<ColumnID, CachedColumnMetaData>();
    private WeakHashMap<ColumnID, CachedColumnMetaData> weakColumnMap = new WeakHashMap<ColumnID, CachedColumnMetaData>();

    /** Cache column priorities. */
    Map<ColumnID, Priority> columnPriorityMap = new HashMap<ColumnID, Priority>();
    PriorityQueue<Priority> columnPriorityQueue = new PriorityQueue<Priority>();

    private PriorityManager priorityManager = new PriorityManager();

    public synchronized CachedTableMetaData getTable(TableID a_key) throws MetaDataException
    {
        // Hit counters only feed the trace output.
        tableRequest++;

        CachedTableMetaData result = null;
        // Try to update the most recent used object
        Priority priority = tablePriorityMap.get(a_key);
        // No priority means not strongly cached; fall back to the weak map and try to promote.
        if (priority == null)
        {
            // The priority object was deleted
            result = weakTableMap.get(a_key);
            if (result == null)
            {
                return null;
            }

            tableHit++;
            // Promotion costs TABLE_SIZE units.
            if (allocate(TABLE_SIZE))
            { // There is memory
                // create a priority object and link it to the table
                priority = priorityManager.createCurrentPriority();
                priority.setTarget(a_key);
                tablePriorityMap.put(a_key, priority);
                tablePriorityQueue.add(priority);
                tableMap.put(a_key, result);
            }
            else
            { // There is no memory: compare weights ...
                Priority min = tablePriorityQueue.peek();
                // Evict the queue head only when the current priority outranks it; if it ranks at
                // least as high, or no table holds capacity, keep the new table weak.
                if (min == null || min.compareTo(priorityManager.getCurrentPriority()) >= 0)
                {
                    // Current object is less important ... don't include it.
                    weakTableMap.put(a_key, result);
                }
                else
                {
                    // Current object is more important than the one with
                    // the smallest priority.
                    TableID oldTableID = (TableID) min.getTarget();
                    // The Priority is removed before reset and re-added so the queue is never
                    // ordered on a changed key.
                    tablePriorityQueue.remove(min);
                    tablePriorityMap.remove(oldTableID);
                    min.reset();
                    min.setTarget(a_key);
                    tablePriorityQueue.add(min);
                    tablePriorityMap.put(a_key, min);
                    // The old table is removed after the new one is put; the priority object is
                    // reused, so capacity stays the same.
                    tableMap.put(a_key, result);

                    // remove the smallest from cache and deprecate all its column metadata
                    CachedTableMetaData oldTable = tableMap.remove(oldTableID);
                    // The evicted table's strongly held columns move to the weak map and give
                    // their capacity back.
                    deprecateColumns(oldTable);
                    // Include the least important one in the weak map for future retrieval.
                    weakTableMap.put(oldTableID, oldTable);
                }
            }
        }
        else
        {   // priority object exists: get object and update priority
            // Strong hit: refresh the priority and re-queue it so the heap order stays right.
            result = tableMap.get(a_key);
            priority.update();
            // update priority queue
            tablePriorityQueue.remove(priority);
            tablePriorityQueue.add(priority);
            tableHit++;
        }
        if (TraceLog.S.wouldTrace())
        {
            TraceLog.S("TABLE-HIT-RATIO: " + tableHit + "/" + tableRequest);
        }
        return result;
    }

    public synchronized void addTable(CachedTableMetaData a_table) throws MetaDataException
    {
        TableID key = a_table.getTableID();

        // Try to update the most recent used object
        Priority priority = tablePriorityMap.get(key);
        // If the table is already cached, the stored instance is kept and a_table is ignored.
        if (priority == null)
        {
            // The priority object was deleted
            if (allocate(TABLE_SIZE))
            { // There is memory
                // create a priority object and link it to the table
                priority = priorityManager.createCurrentPriority();
                priority.setTarget(key);
                tablePriorityMap.put(key, priority);
                tablePriorityQueue.add(priority);
                tableMap.put(key, a_table);
            }
            else
            { // There is no memory: compare weights ...
                Priority min = tablePriorityQueue.peek();
                // No table to evict when the capacity is all held by columns.
                if (min == null || min.compareTo(priorityManager.getCurrentPriority()) >= 0)
                {
                    // Current object is less important ... don't include it.
                    weakTableMap.put(key, a_table);
                }
                else
                {
                    // Current object is more important than the one with
                    // the smallest priority.
                    TableID oldTableID = (TableID) min.getTarget();
                    tablePriorityQueue.remove(min);
                    tablePriorityMap.remove(oldTableID);
                    min.reset();
                    min.setTarget(key);
                    tablePriorityQueue.add(min);
                    tablePriorityMap.put(key, min);
                    tableMap.put(key, a_table);

                    // remove the smallest from cache and deprecate all its column metadata
                    CachedTableMetaData oldTable = tableMap.remove(oldTableID);
                    deprecateColumns(oldTable);
                    // Include the least important one in the weak map for future retrieval.
                    weakTableMap.put(oldTableID, oldTable);
                }
            }
        }
        else
        {   // priority object exists: get object and update priority
            // The argument is replaced by the cached instance, so the new data is dropped.
            a_table = tableMap.get(key);
            priority.update();
            // update priority queue
            tablePriorityQueue.remove(priority);
            tablePriorityQueue.add(priority);
            // Counts a hit even though tableRequest is not incremented here.
            tableHit++;
        }
        if (TraceLog.S.wouldTrace())
        {
            TraceLog.S("TABLE-HIT-RATIO: " + tableHit + "/" + tableRequest);
        }
    }

    public synchronized void invalidateTable(TableID tableID) throws MetaDataException
    {
        // Removes the priority first; a strongly cached table gives back TABLE_SIZE, a weak one
        // gives back nothing.
        Priority priority = tablePriorityMap.remove(tableID);
        if (priority == null)
        {   // table does not exist. check the weakTable map
            CachedTableMetaData table = weakTableMap.remove(tableID);
            if (table == null)
            {   // we don't know anything about the table. However, we must purge columns
                // from the weak column map
                Iterator<ColumnID> keys = weakColumnMap.keySet().iterator();
                while (keys.hasNext())
                {
                    ColumnID key = keys.next();
                    if (key.getTableID().equals(tableID))
                    {
                        keys.remove();
                    }
                }
            }
            else
            {   // purge all column metadata, including columns promoted since the table went weak.
                ColumnID[] columns = table.getColumnIDs();
                for (int i = 0; i < columns.length; i++)
                {
                    invalidateColumn(columns[i]);
                }
            }
        }
        else
        {   // Purge metadata and release its capacity
            tablePriorityQueue.remove(priority);
            CachedTableMetaData table = tableMap.remove(tableID);
            // A table promoted from the weak map keeps its weak copy there.
            weakTableMap.remove(tableID);
            free(TABLE_SIZE);

            // Invalidate all column metadata
            ColumnID[] columns = table.getColumnIDs();
            for (int i = 0; i < columns.length; i++)
            {
                invalidateColumn(columns[i]);
            }
        }
    }

    /**
     * Invalidate tables in the cache for the given pattern, and the cached columns of those tables.
     * 
     * @param a_pattern the pattern to use for invalidation.
     * @throws MetaDataException Problems during metadata retrieval. 
     */
    public synchronized void invalidateTables(Pattern<TableID<MetadataVersion>> a_pattern)
        throws MetaDataException
    {
        // IDs are collected first because invalidateTable changes these maps and would break the
        // live key iterators.
        List<TableID<MetadataVersion>> tableToInvalidate = new ArrayList<TableID<MetadataVersion>>();
        // Retrieve tables to remove
        for (TableID<MetadataVersion> tableId : tableMap.keySet())
        {
            if (a_pattern.matches(tableId))
            {
                tableToInvalidate.add(tableId);
            }
        }

        for (TableID<MetadataVersion> tableId : weakTableMap.keySet())
        {
            if (a_pattern.matches(tableId))
            {
                tableToInvalidate.add(tableId);
            }
        }

        // Really remove tables
        for (TableID<MetadataVersion> tableID : tableToInvalidate)
        {
            invalidateTable(tableID);
        }

        // Columns cached without their table, as a single column load leaves them, go too.
        for (ColumnID<MetadataVersion> columnID : getColumnIDs(new Pattern<ColumnID<MetadataVersion>>()
        {
            public boolean matches(ColumnID<MetadataVersion> a_column)
            {
                return a_pattern.matches(a_column.getTableID());
            }
        }))
        {
            invalidateColumn(columnID);
        }
    }

    private synchronized void invalidateColumn(ColumnID<MetadataVersion> columnID)
        throws MetaDataException
    {
        // Removal from the priority map decides whether the column was charged against capacity.
        Priority priority = columnPriorityMap.remove(columnID);
        if (priority == null)
        {   // Column metadata is unknown: try to remove from the weak map
            weakColumnMap.remove(columnID);
        }
        else
        {   // Purge column metadata
            columnMap.remove(columnID);
            weakColumnMap.remove(columnID);
            columnPriorityQueue.remove(priority);
            free(COLUMN_SIZE);
        }
    }

    /**
     * Moves strongly cached columns of a table to the weak map; columns already weak or absent are
     * skipped.
     */
    private synchronized void deprecateColumns(CachedTableMetaData a_table)
        throws MetaDataException
    {

        ColumnID<MetadataVersion>[] columnIDs = a_table.getColumnIDs();

        for (int i = 0; i < columnIDs.length; i++)
        {
            Priority priority = columnPriorityMap.remove(columnIDs[i]);
            if (priority != null)
            { // There is a priority object for the corresponding column
                columnPriorityQueue.remove(priority);
                CachedColumnMetaData column = columnMap.remove(columnIDs[i]);
                weakColumnMap.put(columnIDs[i], column);
                free(COLUMN_SIZE);
            }
        }
    }

    public synchronized CachedColumnMetaData getColumn(ColumnID<MetadataVersion> a_key)
        throws MetaDataException
    {
        columnRequest++;

        CachedColumnMetaData result = null;
        // Try to update the most recent used object
        Priority priority = columnPriorityMap.get(a_key);
        if (priority == null)
        {
            // The priority object was deleted
            result = weakColumnMap.get(a_key);
            if (result == null)
            {
                return null;
            }
            columnHit++;
            // Each hit, weak or strong, goes through update, which promotes or refreshes the
            // column's priority.
            update(result);
        }
        else
        {   // priority object exists: get object and update priority
            result = columnMap.get(a_key);
            update(result);
            columnHit++;
        }
        if (TraceLog.S.wouldTrace())
        {
            TraceLog.S("COLUMN-HIT-RATIO: " + columnHit + "/" + columnRequest);
        }
        return result;
    }

    /**
     * Promotes an uncached column or refreshes a cached one, using the same eviction rule as
     * tables.
     */
    synchronized void update(CachedColumnMetaData a_column) throws MetaDataException
    {
        Priority priority = columnPriorityMap.get(a_column.getColumnID());
        if (priority == null)
        {
            if (allocate(COLUMN_SIZE))
            { // There is memory
                // create a priority object and link it to the column
                priority = priorityManager.createCurrentPriority();
                priority.setTarget(a_column.getColumnID());
                columnPriorityQueue.add(priority);
                columnPriorityMap.put(a_column.getColumnID(), priority);
                columnMap.put(a_column.getColumnID(), a_column);
            }
            else
            { // There is no memory: compare weights ...
                Priority min = columnPriorityQueue.peek();
                // An empty queue means all capacity went to tables; the column is then cached
                // without charging capacity, so the budget can be exceeded.
                if (min == null)
                {
                    // Cache size is too small and only holds table metadata
                    priority = priorityManager.createCurrentPriority();
                    priority.setTarget(a_column.getColumnID());
                    columnPriorityQueue.add(priority);
                    columnPriorityMap.put(a_column.getColumnID(), priority);
                    columnMap.put(a_column.getColumnID(), a_column);
                }
                else
                { // We can look if we have something useful to cache
                    if (min.compareTo(priorityManager.getCurrentPriority()) >= 0)
                    {
                        // Current object is less important ... don't include it.
                        weakColumnMap.put(a_column.getColumnID(), a_column);
                    }
                    else
                    {
                        // Current object is more important than the one with
                        // the smallest priority.
                        ColumnID oldColumnID = (ColumnID) min.getTarget();
                        columnPriorityQueue.remove(min);
                        columnPriorityMap.remove(oldColumnID);
                        min.reset();
                        min.setTarget(a_column.getColumnID());
                        columnPriorityQueue.add(min);
                        columnPriorityMap.put(a_column.getColumnID(), min);
                        // Replaces the evicted column in place; capacity is unchanged.
                        CachedColumnMetaData oldColumn = columnMap.remove(oldColumnID);
                        weakColumnMap.put(oldColumnID, oldColumn);
                        columnMap.put(a_column.getColumnID(), a_column);
                    }
                }
            }
        }
        else
        {   // priority object exists: update priority
            priority.update();
            // update priority queue
            columnPriorityQueue.remove(priority);
            columnPriorityQueue.add(priority);
        }
        if (TraceLog.S.wouldTrace())
        {
            TraceLog.S("COLUMN-HIT-RATIO: " + columnHit + "/" + columnRequest);
        }
    }

    /**
     * Returns false when no capacity is left; the column is then only held weakly, with no
     * eviction tried.
     */
    public synchronized boolean addColumn(CachedColumnMetaData a_column) throws MetaDataException
    {
        // Try to create new object
        ColumnID<MetadataVersion> id = a_column.getColumnID();
        Priority priority = null;
        if (columnMap.containsKey(id))
        { // Already charged: keep its capacity and Priority
            columnMap.put(id, a_column);
            return true;
        }
        if (allocate(COLUMN_SIZE))
        { // There is memory
            // create a priority object and link it to the column
            priority = priorityManager.createCurrentPriority();
            priority.setTarget(id);
            columnPriorityQueue.add(priority);
            columnPriorityMap.put(id, priority);
            columnMap.put(id, a_column);
            return true;
        }
        else
        { // Keep column metadata in the weak Map for future retrieval.
            weakColumnMap.put(id, a_column);
            return false;
        }
    }

    /**
     * Succeeds only if the budget stays at 0 or above; e.g. 100 left and a size of 100 gives true
     * and leaves 0.
     */
    private boolean allocate(int a_size)
    {
        if (capacity - a_size >= 0)
        {
            capacity -= a_size;
            return true;
        }
        else
        {
            return false;
        }
    }

    private synchronized void free(int size)
    {
        capacity += size;
    }

    /**
     * Overwrites the remaining budget and ignores units already charged to entries.
     */
    void setCapacity(long capacity)
    {
        this.capacity = capacity;
    }

    public int getTableCount()
    {
        return tableMap.keySet().size();
    }

    public int getColumnCount()
    {
        return columnMap.keySet().size();
    }

    public synchronized List<ColumnID<MetadataVersion>> getColumnIDs(
        Pattern<ColumnID<MetadataVersion>> a_keyPattern)
        throws MetaDataException
    {

        List<ColumnID<MetadataVersion>> result = new ArrayList<ColumnID<MetadataVersion>>();

        // Lists strong keys and then weak keys; a key present in both appears twice.
        for (ColumnID<MetadataVersion> key : columnPriorityMap.keySet())
        {
            if (a_keyPattern.matches(key))
            {
                result.add(key);
            }
        }
        for (ColumnID<MetadataVersion> key : weakColumnMap.keySet())
        {
            if (a_keyPattern.matches(key))
            {
                result.add(key);
            }
        }

        return result;
    }

    public synchronized  List<TableID<MetadataVersion>> getTableIDs(
        Pattern<TableID<MetadataVersion>> a_keyPattern)
        throws MetaDataException
        {
        List<TableID<MetadataVersion>> result = new ArrayList<TableID<MetadataVersion>>();

        for (TableID<MetadataVersion> key : tablePriorityMap.keySet())
        {
            if (a_keyPattern.matches(key))
            {
                result.add(key);
            }
        }
        for (TableID<MetadataVersion> key : weakTableMap.keySet())
        {
            if (a_keyPattern.matches(key))
            {
                result.add(key);
            }
        }

        return result;
        }

    /**
     * Gives back the whole capacity, since no entry is charged any more.
     */
    public synchronized void clear() throws MetaDataException
    {
        capacity = INITIAL_CACHE_CAPACITY;
        tableMap.clear();
        weakTableMap.clear();
        tablePriorityMap.clear();
        tablePriorityQueue.clear();

        columnMap.clear();
        weakColumnMap.clear();
        columnPriorityMap.clear();
        columnPriorityQueue.clear();

        priorityManager = new PriorityManager();
    }

}
