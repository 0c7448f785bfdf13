/*
 * Serves table, column, key and capability metadata for wrapper catalogs, loading entries from the
 * source on a cache miss and keeping them until wrapper or cluster events make them stale. Query
 * code reaches it through DatabaseMetaDataSession objects from getSession, which resolve catalog
 * names to wrapper sessions and call back into the package-private lookups here. Table and column
 * metadata live in the MetaDataCache and are guarded by the read-write lock. The capabilities map
 * is changed only inside synchronized methods. Event handlers compare versions to drop older
 * catalogs, tables and capabilities, and drop events remove everything held for a connector id.
 */
package com.torvevia.datafederator.server.metadata.database;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.clustermanager.AbstractConnectorClusterEvent;
import com.torvevia.datafederator.server.clustermanager.ChangeConnectorPropertiesEvent;
import com.torvevia.datafederator.server.clustermanager.ClusterEvent;
import com.torvevia.datafederator.server.clustermanager.ClusterObserver;
import com.torvevia.datafederator.server.clustermanager.DropConnectorEvent;
import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.core.WrapperSession;
import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.QuerySession;
import com.torvevia.datafederator.server.legacycore.Capabilities;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.CapabilitiesVersion;
import com.torvevia.datafederator.server.metadata.CatalogID;
import com.torvevia.datafederator.server.metadata.ColumnID;
import com.torvevia.datafederator.server.metadata.DatabaseMetaDataDictionary;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.MetaDataIDFactory;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.server.metadata.MetadataVersion;
import com.torvevia.datafederator.server.metadata.TableID;
import com.torvevia.datafederator.server.metadata.database.cache.CachedColumnMetaData;
import com.torvevia.datafederator.server.metadata.database.cache.CachedForeignKeyMetaData;
import com.torvevia.datafederator.server.metadata.database.cache.CachedKeyMetaData;
import com.torvevia.datafederator.server.metadata.database.cache.CachedTableMetaData;
import com.torvevia.datafederator.server.metadata.database.cache.MetaDataCache;
import com.torvevia.datafederator.server.wrappermanager.WrapperInfo;
import com.torvevia.datafederator.server.wrappermanager.WrapperManager;
import com.torvevia.datafederator.server.wrappermanager.WrapperObserver;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperMetaData;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * <p>
 * Wrapper meta data manager.
 */
public class DatabaseMetaDataManager implements WrapperObserver, ClusterObserver {
    
    /**
     * Resolves and checks catalogs for wrapper sessions; entries are removed by id, or by version
     * when definitions change.
     */
    private CatalogManager catalogManager;
    
    /**
     * Keyed by catalog id plus a definition, properties and refresh version, so a session that
     * reports a newer version misses and builds fresh capabilities while older keys wait to be
     * pruned by the event handlers.
     */
    private Map<CatalogID<CapabilitiesVersion>, Capabilities> capabilities;
    
    /**
     * Holds table and column metadata; it is also handed to SourceMetadataLoader, so loads and
     * lookups work on the same store.
     */
    private MetaDataCache cache;

    /**
     * Read lock for cache hits in getTable; write lock for every load into the cache and for every
     * invalidation.
     */
    private ReadWriteLock lock;
    
    /**
     * @return a new session on the wrapper metadata manager
     */
    public DatabaseMetaDataSession getSession(QuerySession qSession) {
        // Each call returns a new session bound to the given query session; the manager keeps no
        // per-session state.
        return new DatabaseMetaDataSession(this, qSession);
    }
    
    /**
     * Every store starts empty; the wrapper manager is used only by the catalog manager.
     */
    public DatabaseMetaDataManager(WrapperManager wrapperManager) {
        this.catalogManager = new CatalogManager(wrapperManager);
        this.capabilities = new HashMap<CatalogID<CapabilitiesVersion>, Capabilities>();
        this.cache = new MetaDataCache();
        this.lock = new ReentrantReadWriteLock();
    }
    
    /**
     * Get the table metadata of the specified table, loading it from the source when not cached.
     */
    CachedTableMetaData getTable(WrapperSession wrapperSession, TableID<MetadataVersion> tableID)
    throws MetaDataException {
        // Cache hits take only the read lock, so concurrent readers do not block one another.
        lock.readLock().lock();
        CachedTableMetaData table;
        try {
            table = cache.getTable(tableID);
            if(table != null) {
                return table;
            }
        }
        finally {
            lock.readLock().unlock();
        }
        // Cannot keep the readLock and then take the writeLock to load metadata from source
        // Release the readLock and then take the writeLock
        lock.writeLock().lock();
        try {
            // The load runs under the write lock, so readers never see a half-added table and no
            // invalidation can run at the same time.
            SourceMetadataLoader loader = new SourceMetadataLoader(getCache());
            table = loader.loadTable(wrapperSession, tableID);
            // A null from the loader means the table was not found; nothing is cached, so the next
            // call asks the source again.
            if(table == null) {
                return null;
            }
            cache.addTable(table);
            return table;
        }
        finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * Get the column metadata of the specified catalog/schema/table/column.
     */
    CachedColumnMetaData getColumn(WrapperSession wrapperSession,
            String sourceCatalogName, String sourceSchemaName, String sourceTableName, String sourceColumnName)
    throws MetaDataException {
        try {
            // An unknown catalog gives null here, not an error; the column ID itself is built from
            // the wrapper session and the schema, table and column names.
            if (!catalogManager.isCatalogExist(sourceCatalogName)) {
                return null;
            }
            final ColumnID columnID = MetaDataIDFactory.createColumnID(wrapperSession, sourceSchemaName, sourceTableName, sourceColumnName);
            return getColumn(wrapperSession, columnID);
        }
        catch(LeSelectException ex) {
            // Failures from the catalog check or the ID factory reach callers as
            // MetaDataException.
            throw MetaDataException.reportedLeSelectException(ex);
        }
    }

    /**
     * Get the column metadata of the specified ColumnID.
     */
    CachedColumnMetaData getColumn(WrapperSession wrapperSession,
            ColumnID columnID) throws MetaDataException {
        // This path holds the write lock for both the lookup and the load, so it is ordered against
        // getTable loads and against invalidation.
        lock.writeLock().lock();
        try {
            CachedColumnMetaData columnMetadata = cache.getColumn(columnID);
            // On a miss a single column is loaded and cached; a null result is not cached and is
            // returned as is.
            if (columnMetadata == null) {
                SourceMetadataLoader loader = new SourceMetadataLoader(cache);
                columnMetadata = loader.loadColumn(wrapperSession, columnID);
                if (columnMetadata != null) {
                    cache.addColumn(columnMetadata);
                }
            }
            return columnMetadata;
        }
        finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * List the foreign keys of the specified table.
     */
    CachedForeignKeyMetaData[] getForeignKeys(WrapperSession wrapperSession,
            String pkCatalogName, String pkSchemaName, String pkTableName)
    throws MetaDataException {
        // Goes through getTable, so a miss loads and caches the whole table; null means the table
        // was not found.
        TableID<MetadataVersion> tableID = MetaDataIDFactory.createTableID(wrapperSession, pkSchemaName, pkTableName);
        CachedTableMetaData tableMetadata = getTable(wrapperSession, tableID);
        if (tableMetadata == null) {
            return null;
        }
        return tableMetadata.getForeignKeys();
    }

    /**
     * List the primary/key of the specified table.
     */
    CachedKeyMetaData[] getKeys(WrapperSession wrapperSession,
            String sourceCatalogName, String sourceSchemaName, String sourceTableName)
    throws MetaDataException {
        // Same path as getForeignKeys, returning the keys of the cached table instead.
        TableID<MetadataVersion> tableID = MetaDataIDFactory.createTableID(wrapperSession, sourceSchemaName, sourceTableName);
        CachedTableMetaData tableMetadata = getTable(wrapperSession, tableID);
        if (tableMetadata == null) {
            return null;
        }
        return tableMetadata.getKeys();
    }

    /**
     * @return the database metadata dictionary.
     */
    public DatabaseMetaDataDictionary getDictionary(QuerySession qSession) {
        // Delegates to the MetaDataManager singleton; nothing in this instance is used.
        return MetaDataManager.getInstance().getDatabaseMetaDataDictionary(qSession);
    }
    
    /**
     * Create a QualifiedName.
     */
    public QualifiedName getQualifiedTableName(String sourceName, String sourceCatalogName,
            String sourceSchemaName, String sourceTableOrFunctionName) {
        // The schema part merges catalog and schema through Catalog.createSchemaName, the same way
        // DatabaseMetaDataSession does.
        return new QualifiedName(sourceName, Catalog.createSchemaName(sourceCatalogName, sourceSchemaName), sourceTableOrFunctionName);
    }
    
    /*
     * This is not thread-safe and must be synchronized.
     */
    public synchronized Capabilities getCapabilities(WrapperSession wrapperSession)
    throws MetaDataException {
        final CatalogSession catalogSession = getCatalogSession(wrapperSession);
        // The key ties the catalog to all three wrapper versions, so a change to definition,
        // properties or refresh version makes earlier entries unreachable.
        final CatalogID<CapabilitiesVersion> key = new CatalogID<CapabilitiesVersion>(catalogSession.getCatalog().getCatalogID().getId(), 
                new CapabilitiesVersion(wrapperSession.getDefinitionVersion(), wrapperSession.getPropertiesVersion(), wrapperSession.getRefreshVersion()));
            
        Capabilities wCapabilities = this.capabilities.get(key);
        if (wCapabilities != null) {
            return wCapabilities;
        }
        // On a miss, capabilities are built from the wrapper's capabilities XML and its metadata,
        // then stored so the next call with the same versions hits.
        try{
            final WrapperMetaData wMetaData = wrapperSession.getConnection().getMetaData();
            final String xmlCapabilities = wMetaData.getCapabilities();
            wCapabilities = new CapabilitiesImpl(xmlCapabilities, wMetaData, catalogSession);
            this.capabilities.put(key, wCapabilities);
            return wCapabilities;
        }
        catch (WrapperException we) {
            // Wrapper failures are reported against the session's wrapper reference.
            throw MetaDataException.reportedWrapperException(wrapperSession.getWrapperReference(), we);
        }
        catch (LeSelectException e) {
            throw MetaDataException.reportedLeSelectException(e);
        }
    }
    
    /**
     * Builds a new CatalogSession on every call; nothing is cached here.
     */
    public CatalogSession getCatalogSession(WrapperSession wrapperSession)
    throws MetaDataException {
        try {
            return new CatalogSession(this.catalogManager.getCatalog(wrapperSession), wrapperSession);
        }
        catch(LeSelectException ex) {
            throw MetaDataException.reportedLeSelectException(ex);
        }
    }
    
    public MetaDataCache getCache() {
        return this.cache;
    }

    /**
     * True only when capabilities exist for exactly this catalog id and version combination.
     */
    public boolean hasCapabilities(CatalogID<CapabilitiesVersion> catalogID) {
        return this.capabilities.get(catalogID) != null;
    }
    
    public boolean isCatalogExist(String sourceCatalogName) throws LeSelectException {
        return this.catalogManager.isCatalogExist(sourceCatalogName);
    }
    
    
    boolean isTableExist(WrapperSession wrapperSession, 
            String wrapperName,
            String schemaActiveSpace,
            String tableName)
    throws MetaDataException {
        // Maps the active space to a source catalog and schema, then asks the wrapper directly;
        // the metadata cache is neither read nor filled.
        CatalogSession cSession = this.getCatalogSession(wrapperSession);
        String schemaCatalog;
        try {
            schemaCatalog = cSession.getSourceCatalogName(schemaActiveSpace);
            String schemaSchema = cSession.getSourceSchemaName(schemaActiveSpace);
            WrapperMetaData metaData = wrapperSession.getConnection().getMetaData();
            return metaData.containsTable(schemaCatalog, schemaSchema, tableName);
        }
        catch (LeSelectException e) {
            throw MetaDataException.reportedLeSelectException(e);
        } catch (WrapperException e) {
            throw MetaDataException.reportedWrapperException(cSession.getWrapperReference(), e);
        }        
    }

    /**
     * Sets every field to null, so the manager must not be used afterwards; any method that
     * touches a field would fail.
     */
    public synchronized void shutdown() {
        this.catalogManager = null;
        this.capabilities = null;
        this.cache = null;
        this.lock = null;
    }

    @Override
    public void update(ClusterEvent event)
    {
        // Alter and refresh events drop older metadata and capabilities. A property change drops
        // only capabilities, because MetadataVersion carries only definition and refresh versions.
        // Failures are logged, not passed back to the notifier.
        switch(event.getEventType()){
            case ALTER_CONNECTOR :
            case REFRESH_CONNECTOR :                
                // These event types are cast to AbstractConnectorClusterEvent; any other event
                // class arriving under these types would throw ClassCastException.
                AbstractConnectorClusterEvent connectorEvent = (AbstractConnectorClusterEvent) event;
                try {
                    removeOlderMetadata(connectorEvent.getConnectorID(), connectorEvent.getConnectorDefinitionVersion(), connectorEvent.getConnectorRefreshVersion());
                    removeOlderCapabilities(connectorEvent.getConnectorID(), connectorEvent.getConnectorDefinitionVersion(), connectorEvent.getConnectorPropertyVersion(), connectorEvent.getConnectorRefreshVersion());
                } catch (LeSelectException e) {
            		TraceLog.Warning(e, "Exception occurred " +  "while processing cluster event");
                }
                break;
                
            case DROP_CONNECTOR :
                DropConnectorEvent dropEvent = (DropConnectorEvent) event;
                try {
                    invalidateAllObjects(dropEvent.getConnectorID());
                } catch (LeSelectException e) {
            		TraceLog.Warning(e, "Exception occurred " +  "while processing cluster event");
                }
                break;
                
            case CHANGE_CONNECTOR_PROPERTIES :
                ChangeConnectorPropertiesEvent propertiesEvent = (ChangeConnectorPropertiesEvent) event;
                try {
                    removeOlderCapabilities(propertiesEvent.getConnectorID(), propertiesEvent.getConnectorDefinitionVersion(), propertiesEvent.getConnectorPropertyVersion(), propertiesEvent.getConnectorRefreshVersion());
                } catch (LeSelectException e) {
            		TraceLog.Warning(e, "Exception occurred " +  "while processing cluster event");
                }
                break;
                
            default :
                break;
        }
    }

    @Override
    public void update(WrapperReference wrapperReference, WrapperEventType event, ConnectionContext connectionContext, WrapperInfo wrapperInfo) {
        // Handles wrapper-manager events the same way as the matching cluster events: properties
        // changes touch only capabilities, definition and refresh changes touch both, and drops
        // remove everything.
        switch(event) {
            case PROPERTIES_ALTERED :
            	try {
					removeOlderCapabilities(wrapperInfo.getID(), wrapperInfo.getDefinitionVersion(), wrapperInfo.getPropertiesVersion(), wrapperInfo.getRefreshVersion());
				} catch (LeSelectException e) {
            		TraceLog.Warning(e, "Exception occurred " +  "while processing wrapper event");
				}
            	break;
            
            case DEFINITION_ALTERED :
            case REFRESHED :
                try {
                	removeOlderMetadata(wrapperInfo.getID(), wrapperInfo.getDefinitionVersion(), wrapperInfo.getRefreshVersion());
                	removeOlderCapabilities(wrapperInfo.getID(), wrapperInfo.getDefinitionVersion(), wrapperInfo.getPropertiesVersion(), wrapperInfo.getRefreshVersion());
                } catch (LeSelectException e) {
            		TraceLog.Warning(e, "Exception occurred " +  "while processing wrapper event");
                }
                break;
                
            case DROPPED :
                try {
					invalidateAllObjects(wrapperInfo.getID());
				} catch (LeSelectException e) {
            		TraceLog.Warning(e, "Exception occurred " +  "while processing wrapper event");
				}
                break;

            default :
                break;
        }
    }
    
    private synchronized void invalidateAllObjects(String id) throws LeSelectException {
        // Catalogs, capabilities and tables are removed under one write lock, so readers see
        // either the state before all three removals or after them; removeAllCapabilities reenters
        // the monitor already held.
        lock.writeLock().lock();
        try {
            catalogManager.removeAll(id);
            removeAllCapabilities(id);
            // The largest long is passed for both version parts, the highest bound a
            // MetadataVersion can hold.
            cache.invalidateTables(new CatalogID<MetadataVersion>(id, new MetadataVersion(Long.MAX_VALUE, Long.MAX_VALUE)));
        }
        finally {
            lock.writeLock().unlock();
        }
    }
    
    private synchronized void removeOlderMetadata(String id, long definitionVersion, long refreshVersion) throws LeSelectException {
        lock.writeLock().lock();
        try {
            // Catalogs and cached tables share one definition and refresh threshold, so both are
            // cut at the same point.
            catalogManager.removeOlder(new CatalogID<MetadataVersion>(id, new MetadataVersion(definitionVersion, refreshVersion)));
            cache.invalidateTables(new CatalogID<MetadataVersion>(id, new MetadataVersion(definitionVersion, refreshVersion)));
        }
        finally {
            lock.writeLock().unlock();
        }
    }
      
    private synchronized void removeOlderCapabilities(String id, long definitionVersion, long propertiesVersion, long refreshVersion) throws LeSelectException {
        List<CatalogID<CapabilitiesVersion>> toRemove = new ArrayList<CatalogID<CapabilitiesVersion>>();
        
        // Keys are collected first and removed afterwards, because removing from a HashMap key set
        // while iterating it would throw ConcurrentModificationException.
        for(CatalogID<CapabilitiesVersion> cat : capabilities.keySet()) {
            if(cat.getId().equals(id) && cat.getVersion().compareTo(new CapabilitiesVersion(definitionVersion, propertiesVersion, refreshVersion)) < 0) {
                toRemove.add(cat);
            }
        }
        
        for(CatalogID<CapabilitiesVersion> cat : toRemove) {
            capabilities.remove(cat);
        }
    }
    
    private synchronized void removeAllCapabilities(String id) throws LeSelectException {
        List<CatalogID<CapabilitiesVersion>> toRemove = new ArrayList<CatalogID<CapabilitiesVersion>>();
        
        // Matches on id alone, so entries of every version for that catalog are removed.
        for(CatalogID<CapabilitiesVersion> catalogID : capabilities.keySet()) {
            if(catalogID.getId().equals(id)) {
                toRemove.add(catalogID);
            }
        }
        
        for(CatalogID<CapabilitiesVersion> catalogID : toRemove) {
            capabilities.remove(catalogID);
        }
    }
    
    public synchronized void clear() throws MetaDataException {
        // Empties the catalogs, cached metadata and capabilities; later lookups rebuild entries
        // from the source on demand.
        this.catalogManager.clear();
        this.cache.clear();
        this.capabilities.clear();
    }    
}
