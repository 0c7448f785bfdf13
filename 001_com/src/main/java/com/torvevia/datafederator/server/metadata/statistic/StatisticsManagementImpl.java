/*
 * Serves statistics for one query session on top of state owned by a StatisticsManager: the
 * repository, the value cache and a read/write lock shared by instances built from that manager.
 * Catalog names are resolved to connector ids through the session. Single lookups hold the read
 * lock and either go through the cache (get methods) or call the loader straight against the
 * repository (load methods). Writers hold the write lock and convert the input list into an
 * RStatisticsIteratorImpl for the repository. They then rebuild the result from the repository's
 * answer in updateCache, which also invalidates the connector's cached values and records its new
 * version on the manager.
 */
package com.torvevia.datafederator.server.metadata.statistic;

import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.QuerySession;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.InputStatisticsValueHolder;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.RecordedStatisticsIterator;
import com.torvevia.datafederator.server.metadata.StatisticsManagement;
import com.torvevia.datafederator.server.metadata.StatisticsType;
import com.torvevia.datafederator.server.metadata.StatisticsUsagePolicyType;
import com.torvevia.datafederator.server.metadata.StatisticsValueHolder;
import com.torvevia.datafederator.server.metadata.cache.Cache;
import com.torvevia.datafederator.server.metadata.cache.Pattern;
import com.torvevia.datafederator.server.metadata.cache.UsagePreservingCache;
import com.torvevia.datafederator.server.metadata.repository.RStatistics;
import com.torvevia.datafederator.server.metadata.repository.StatisticsRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;

public class StatisticsManagementImpl implements StatisticsManagement
{

    // The query session
    QuerySession session;

    /**
     * Shared with the manager; updates and deletions write to it, and the loader reads from it.
     */
    final StatisticsRepository repository;

    // The cache for statistic values
    final UsagePreservingCache<StatisticID, CachedStatisticsValueHolder> cache;

    /**
     * The manager's lock, so every instance built from that manager contends on it; write methods
     * take the write lock, and single lookups take the read lock.
     */
    final ReadWriteLock lock;

    // The loader used to load the statistics
    StatisticLoader statsLoader;

    /**
     * Receives the connector's version number after each update that reaches updateCache.
     */
    final StatisticsManager manager;

    /**
     * Constructor
     * 
     * @param querySession the current query session
     * @param manager the statistics manager
     */
    public StatisticsManagementImpl(QuerySession querySession, StatisticsManager manager)
    {
        // The manager's fields are read once here, so later reassignment of them on the manager is
        // not seen by this instance.
        this.manager = manager;
        // Fetch the initial value from the manager
        lock = manager.statLock;
        repository = manager.statRepository;
        cache = manager.statCache;
        // A fresh loader over the shared repository; the load methods call it directly instead of
        // going through the cache.
        statsLoader = new StatisticLoader(repository);
        session = querySession;
    }

    /**
     * @see com.torvevia.datafederator.server.metadata.StatisticsManagement#deleteStatistics(java.lang.String)
     */
    public void deleteStatistics(String catalogName) throws MetaDataException
    {
        // The catalog is resolved before locking, so a failed lookup never touches the lock.
        String connectorId = getConnnectorId(catalogName);
        lock.writeLock().lock();
        try
        {
            // Cached values of the connector are invalidated and then its stored statistics are
            // dropped, both while the write lock is held, so read-locked lookups cannot run in
            // between.
            cache.invalidateAll(new CatalogPattern(connectorId));
            repository.dropConnector(connectorId);
        }
        catch (LeSelectException e)
        {
            throw MetaDataException.reportedLeSelectException(e);
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    /**
     * @see com.torvevia.datafederator.server.metadata.StatisticsManagement#getCardinality(com.torvevia.datafederator.server.engine.QualifiedName)
     */
    public StatisticsValueHolder getCardinality(QualifiedName qualifiedName) throws MetaDataException
    {
        lock.readLock().lock();
        try
        {
            // Fetch the element
            CachedStatisticsValueHolder vh = cache.get(StatisticIDFactory.createStatisticID(session, qualifiedName.getCatalog(), qualifiedName.getSchema(), qualifiedName.getTable(), null, null, StatisticsType.CARDINALITY));
            // The key has no column names, and the result is labelled with the catalog name the
            // caller used.
            return new StatisticsValueHolderSession(qualifiedName.getCatalog(), vh);
        }
        finally
        {
            // Released in finally, so an exception from key resolution or the cache does not leave
            // the read lock held.
            lock.readLock().unlock();
        }
    }
    
    /**
     * @see com.torvevia.datafederator.server.metadata.StatisticsManagement#loadCardinality(java.lang.String, java.lang.String, java.lang.String)
     */
    public StatisticsValueHolder loadCardinality(String catalogName, String schemaName,String tableName) throws MetaDataException
    {
        // Unlike getCardinality, this reads the repository directly through the loader, so the
        // result reflects the stored row and is not put into the cache.
        lock.readLock().lock();
        try
        {
            // Fetch the element
            CachedStatisticsValueHolder vh = statsLoader.load(StatisticIDFactory.createStatisticID(session, catalogName, schemaName, tableName, null, null, StatisticsType.CARDINALITY));
            return new StatisticsValueHolderSession(catalogName, vh);
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * @see com.torvevia.datafederator.server.metadata.StatisticsManagement#getNbDistinctValues(com.torvevia.datafederator.server.engine.QualifiedName,
     *      java.lang.String)
     */
    public StatisticsValueHolder getNbDistinctValues(QualifiedName qualifiedName, String columnName) throws MetaDataException
    {
        lock.readLock().lock();
        try
        {
            // The distinct-value key names the column and leaves the secondary column null.
            CachedStatisticsValueHolder vh = cache.get(StatisticIDFactory.createStatisticID(session, qualifiedName.getCatalog(), qualifiedName.getSchema(), qualifiedName.getTable(),
                    columnName, null, StatisticsType.NB_DISTINCT_VALUES));
            return new StatisticsValueHolderSession(qualifiedName.getCatalog(), vh);
        }
        finally
        {
            lock.readLock().unlock();
        }
    }
    
    /**
     * @see com.torvevia.datafederator.server.metadata.StatisticsManagement#loadNbDistinctValues(java.lang.String, java.lang.String,
     *      java.lang.String, java.lang.String)
     */
    public StatisticsValueHolder loadNbDistinctValues(String catalogName,String schemaName,String tableName,String columnName) throws MetaDataException
    {
        lock.readLock().lock();
        try
        {
            // Same direct repository read as loadCardinality, keyed by column with a null
            // secondary column; if no stored row matches, the holder comes back with only its key.
            CachedStatisticsValueHolder vh = statsLoader.load(StatisticIDFactory.createStatisticID(session, catalogName, schemaName, tableName, columnName, null, StatisticsType.NB_DISTINCT_VALUES));
            return new StatisticsValueHolderSession(catalogName, vh);
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * @see com.torvevia.datafederator.server.metadata.StatisticsManagement#getRecordedStatistics()
     */
    public RecordedStatisticsIterator getRecordedStatistics() throws MetaDataException
    {
        // Accepts only table cardinalities and distinct-value counts, whatever catalog they belong
        // to.
        Pattern<StatisticID> pattern = new Pattern<StatisticID>()
        {
            public boolean matches(StatisticID input)
            {
                return input.getStatisticsType() == StatisticsType.CARDINALITY || input.getStatisticsType() == StatisticsType.NB_DISTINCT_VALUES;
            }
        };
        // Entries are selected from the shared cache, not read from the repository.
        return new RecordedStatisticsIteratorImpl(cache, pattern);
    }

    /**
     * @see com.torvevia.datafederator.server.metadata.StatisticsManagement#getRecordedStatistics(java.lang.String)
     */
    public RecordedStatisticsIterator getRecordedStatistics(String catalogName) throws MetaDataException
    {
        // The catalog, schema, table and column variants differ only in the pattern used to select
        // cached keys.
        return new RecordedStatisticsIteratorImpl(cache, new CatalogPattern(session, catalogName));
    }

    /**
     * @see com.torvevia.datafederator.server.metadata.StatisticsManagement#getRecordedStatistics(java.lang.String, java.lang.String)
     */
    public RecordedStatisticsIterator getRecordedStatistics(String catalogName, String schemaName) throws MetaDataException
    {
        return new RecordedStatisticsIteratorImpl(cache, new SchemaPattern(session, catalogName, schemaName));
    }

    /**
     * @see com.torvevia.datafederator.server.metadata.StatisticsManagement#getRecordedStatistics(java.lang.String, java.lang.String,
     *      java.lang.String)
     */
    public RecordedStatisticsIterator getRecordedStatistics(String catalogName, String schemaName, String tableName) throws MetaDataException
    {
        return new RecordedStatisticsIteratorImpl(cache, new TablePattern(session, catalogName, schemaName, tableName));
    }

    /**
     * @see com.torvevia.datafederator.server.metadata.StatisticsManagement#getRecordedStatistics(java.lang.String, java.lang.String,
     *      java.lang.String, java.lang.String)
     */
    public RecordedStatisticsIterator getRecordedStatistics(String catalogName, String schemaName, String tableName, String columnName) throws MetaDataException
    {
        return new RecordedStatisticsIteratorImpl(cache, new ColumnPattern(session, catalogName, schemaName, tableName, columnName));
    }

    /**
     * @see com.torvevia.datafederator.server.metadata.StatisticsManagement#addOrUpdateStatisticsSourceValue(java.lang.String,
     *      java.util.List)
     */
    public List<? extends StatisticsValueHolder> addOrUpdateStatisticsSourceValue(String catalogName, List<? extends InputStatisticsValueHolder> inputList)
            throws MetaDataException
    {
        // An empty input returns a new empty list without resolving the catalog, taking the lock
        // or calling the repository.
        if (inputList.isEmpty())
        {
            return new ArrayList<StatisticsValueHolder>();
        }
        String connectorId = getConnnectorId(catalogName);
        RStatistics repositoryOutput = null;
        // The write lock covers the repository write and the cache rebuild together.
        lock.writeLock().lock();
        try
        {
            // Do the insertion/update
            RStatisticsIteratorImpl repositoryInput = new RStatisticsIteratorImpl();
            // Input holders are handed to the repository input together with the connector id and
            // the catalog name.
            repositoryInput.addSourceStatistics(connectorId, catalogName, inputList);
            // The repository answers with a cursor of resulting rows, which updateCache consumes
            // to build the returned holders.
            repositoryOutput = repository.addOrUpdateStatisticsSourceValue(connectorId, repositoryInput);
            List<StatisticsValueHolderSession> outputList = updateCache(connectorId, catalogName, repositoryOutput);
            return outputList;
        }
        catch (LeSelectException e)
        {
            throw MetaDataException.reportedLeSelectException(e);
        }
        finally
        {
            lock.writeLock().unlock();
            // Once the repository has returned the output cursor, it is closed in every case,
            // including when updateCache throws.
            if (repositoryOutput != null)
            {
                repositoryOutput.close();
            }
        }
    }

    /**
     * @see com.torvevia.datafederator.server.metadata.StatisticsManagement#addOrUpdateStatisticsUserValue(java.lang.String, java.util.List)
     */
    public List<? extends StatisticsValueHolder> addOrUpdateStatisticsUserValue(String catalogName, List<? extends InputStatisticsValueHolder> inputList) throws MetaDataException
    {
        // Same flow as the source-value method, but the input supplies user values.
        if (inputList.isEmpty())
        {
            return new ArrayList<StatisticsValueHolder>();
        }
        String connectorId = getConnnectorId(catalogName);
        RStatistics repositoryOutput = null;
        lock.writeLock().lock();
        try
        {
            // Do the insertion/update
            RStatisticsIteratorImpl repositoryInput = new RStatisticsIteratorImpl();
            repositoryInput.addUserStatistics(connectorId, catalogName, inputList);
            repositoryOutput = repository.addOrUpdateStatisticsUserValue(connectorId, repositoryInput);
            return updateCache(connectorId, catalogName, repositoryOutput);
        }
        catch (LeSelectException e)
        {
            throw MetaDataException.reportedLeSelectException(e);
        }
        finally
        {
            lock.writeLock().unlock();
            if (repositoryOutput != null)
            {
                repositoryOutput.close();
            }
        }
    }

    /**
     * @see com.torvevia.datafederator.server.metadata.StatisticsManagement#addOrUpdateStatisticsUsagePolicyType(java.lang.String,
     *      java.util.List)
     */
    public List<? extends StatisticsValueHolder> addOrUpdateStatisticsUsagePolicyType(String catalogName, List<? extends InputStatisticsValueHolder> inputList)
            throws MetaDataException
    {
        // Same flow again, with the input supplying usage policies.
        if (inputList.isEmpty())
        {
            return new ArrayList<StatisticsValueHolder>();
        }
        String connectorId = getConnnectorId(catalogName);
        RStatistics repositoryOutput = null;
        lock.writeLock().lock();
        try
        {
            // Do the insertion/update
            RStatisticsIteratorImpl repositoryInput = new RStatisticsIteratorImpl();
            repositoryInput.addPolicyStatistics(connectorId, catalogName, inputList);
            repositoryOutput = repository.addOrUpdateStatisticsUsagePolicyType(connectorId, repositoryInput);
            return updateCache(connectorId, catalogName, repositoryOutput);
        }
        catch (LeSelectException e)
        {
            throw MetaDataException.reportedLeSelectException(e);
        }
        finally
        {
            lock.writeLock().unlock();
            if (repositoryOutput != null)
            {
                repositoryOutput.close();
            }
        }
    }

    /**
     * Invalidates the connector's cached values, builds one fresh holder per repository row, then
     * stores the connector's current version on the manager. The returned holders are new objects
     * labelled with connectorName and are not placed into the cache here.
     */
    private List<StatisticsValueHolderSession> updateCache(String connectorId, String connectorName, RStatistics repositoryStats) throws MetaDataException
    {
        List<StatisticsValueHolderSession> outputList = new ArrayList<StatisticsValueHolderSession>();
        // Invalidation comes first and covers the whole connector, not only the rows just written.
        cache.invalidateValue(new CatalogPattern(connectorId));
        while (repositoryStats.next())
        {
            // Each row's own connector, names and type code form its key.
            StatisticID id = StatisticIDFactory.createStatisticID(repositoryStats.getConnectorId(), repositoryStats.getSchemaName(), repositoryStats.getTableName(), repositoryStats
                    .getColumnName(), repositoryStats.getSecondaryColumnName(), StatisticsType.get(repositoryStats.getStatisticsType()));
            CachedStatisticsValueHolder value = new CachedStatisticsValueHolder(id);

            // Fill the value holder with the repository data
            if (repositoryStats.getSourceValue() != null)
            {
                value.setSourceStatistics(repositoryStats.getSourceValue(), repositoryStats.getSourceTime());
            }
            if (repositoryStats.getUserValue() != null)
            {
                value.setUserStatistics(repositoryStats.getUserValue(), repositoryStats.getUserTime());
            }
            StatisticsUsagePolicyType policy = StatisticsUsagePolicyType.get(repositoryStats.getUsagePolicyType());
            // When the policy code maps to null, the holder's policy is left unset.
            if (policy != null)
            {
                value.setPolicy(policy);
            }

            // Add to the output value
            outputList.add(new StatisticsValueHolderSession(connectorName, value));
        }
        // The version is read back from the repository only after every row of the output has been
        // read.
        manager.setVersion(connectorId, repository.getConnectorStatisticsVersionNumber(connectorId));
        return outputList;
    }

    /**
     * @return the cache
     */
    public Cache<StatisticID, CachedStatisticsValueHolder> getCache()
    {
        // Exposes the manager's shared cache itself, not a copy.
        return cache;
    }
    
    /**
     * Maps a catalog name to the id of its wrapper session in this query session; lookup failures
     * become MetaDataException.
     */
    private String getConnnectorId(String catalogName) throws MetaDataException
    {
        try
        {
            return session.getWrapperSession(catalogName).getID();
        }
        catch (LeSelectException lse)
        {
            throw MetaDataException.reportedLeSelectException(lse);
        }
    }

}
