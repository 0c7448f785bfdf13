/*
 * Gives one query session a view of wrapper metadata by resolving catalog names to that session's
 * wrapper sessions and passing table, column and capability lookups to the shared
 * DatabaseMetaDataManager. Most lookups first check that the catalog exists and throw
 * CATALOG_NOT_FOUND otherwise. The get methods return null for a missing table or column, while
 * checkTable and checkColumn turn that null into TABLE_NOT_FOUND or COLUMN_NOT_FOUND. Catalog
 * existence is checked through the manager's catalog manager in getWrapperSession, but through the
 * WrapperManager singleton in getCatalogSession.
 */
package com.torvevia.datafederator.server.metadata.database;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.core.WrapperSession;
import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.QuerySession;
import com.torvevia.datafederator.server.legacycore.Capabilities;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.CapabilitiesManagement;
import com.torvevia.datafederator.server.metadata.ColumnID;
import com.torvevia.datafederator.server.metadata.DatabaseMetaData;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.MetaDataIDFactory;
import com.torvevia.datafederator.server.metadata.MetadataVersion;
import com.torvevia.datafederator.server.metadata.Source;
import com.torvevia.datafederator.server.metadata.TableID;
import com.torvevia.datafederator.server.metadata.TableMetaData;
import com.torvevia.datafederator.server.metadata.database.cache.CachedColumnMetaData;
import com.torvevia.datafederator.server.metadata.database.cache.CachedForeignKeyMetaData;
import com.torvevia.datafederator.server.metadata.database.cache.CachedKeyMetaData;
import com.torvevia.datafederator.server.metadata.database.cache.CachedTableMetaData;
import com.torvevia.datafederator.server.wrappermanager.WrapperManager;

/**
 * <p>
 * Wrapper meta data session.
 */
public class DatabaseMetaDataSession implements DatabaseMetaData,
												CapabilitiesManagement {
    
	/**
	 * Shared manager that owns the caches, the locks and the capability map; this session holds no
	 * metadata of its own.
	 */
	private DatabaseMetaDataManager manager;
	
	/**
	 * Source of the wrapper sessions that every lookup resolves catalog names through.
	 */
	private QuerySession session;
	
	/**
	 * @return the owned query session
	 */
	public QuerySession getSession() {
		return session;
	}
	
	/**
	 * Constructor.
	 * @param manager the meta data manager
	 * @param session the owned query session
	 */
	public DatabaseMetaDataSession(DatabaseMetaDataManager manager, QuerySession session) {
		this.manager = manager;
		this.session = session;
	}

    @Override
    public CachedTableMetaData getTable(String sourceCatalogName,
            String sourceSchemaName, String sourceTableName)
    throws MetaDataException {
        // Throws CATALOG_NOT_FOUND for an unknown catalog, so a null result below can only mean
        // the table itself was not found.
        WrapperSession wrapperSession = this.getWrapperSession(sourceCatalogName);
        try {
            final TableID<MetadataVersion> tableID = MetaDataIDFactory.createTableID(wrapperSession,
                    sourceSchemaName, sourceTableName);
            return this.manager.getTable(wrapperSession, tableID);
        }
        catch(LeSelectException e) {
            throw MetaDataException.reportedLeSelectException(e);
        }         
    }
    
    @Override
    public TableMetaData checkTable(String sourceCatalogName,
            String sourceSchemaName, String sourceTableName)
    throws MetaDataException {
        WrapperSession wrapperSession = this.getWrapperSession(sourceCatalogName);
        // The manager loads and caches the table on a miss, as getTable does.
        CachedTableMetaData tableMetaData = this.manager.getTable(wrapperSession, 
                MetaDataIDFactory.createTableID(wrapperSession, sourceSchemaName, sourceTableName));
        if (tableMetaData == null) {
            // The error carries the catalog, schema and table names as its arguments.
            throw new MetaDataException(MetaDataException.COMPONENT, "TABLE_NOT_FOUND",
                    sourceCatalogName, sourceSchemaName, sourceTableName);
        }
        return tableMetaData;    	
    }

    @Override
    public CachedColumnMetaData getColumn(String sourceCatalogName,
            String sourceSchemaName, String sourceTableName, String sourceColumnName)
    throws MetaDataException {
        WrapperSession wrapperSession = this.getWrapperSession(sourceCatalogName);
        try {
            // The column ID is built from the query session's wrapper session for this catalog;
            // the manager then locks the cache and loads the column on a miss.
            final ColumnID columnId = MetaDataIDFactory.createColumnID(this.session.getWrapperSession(sourceCatalogName),
                    sourceSchemaName, sourceTableName, sourceColumnName);
            return this.manager.getColumn(wrapperSession, columnId);
        }
        catch(LeSelectException e) {
            throw MetaDataException.reportedLeSelectException(e);
        }          
    }
    
    private WrapperSession getWrapperSession(String sourceCatalogName)
    throws MetaDataException {
        // The manager's catalog check runs before the query session is asked, so an unknown name
        // fails with CATALOG_NOT_FOUND.
        boolean exist = false;
        try {
            exist = this.manager.isCatalogExist(sourceCatalogName);
        }
        catch(LeSelectException ex) {
            throw MetaDataException.reportedLeSelectException(ex);
        }
        if (!exist) {
            throw new MetaDataException("CATALOG_NOT_FOUND", sourceCatalogName);
        }
        try {
            return this.session.getWrapperSession(sourceCatalogName);
        }
        catch(LeSelectException e) {
            throw MetaDataException.reportedLeSelectException(e);
        }    	
    }

    @Override
    public CachedColumnMetaData checkColumn(String sourceCatalogName,
            String sourceSchemaName, String sourceTableName, String sourceColumnName)
    throws MetaDataException {
        // Goes through getColumn, so an unknown catalog still fails with CATALOG_NOT_FOUND; only a
        // missing column ends in COLUMN_NOT_FOUND.
        CachedColumnMetaData columnMetaData = this.getColumn(sourceCatalogName, sourceSchemaName, sourceTableName, sourceColumnName);
        if (columnMetaData == null) {
            throw new MetaDataException(MetaDataException.COMPONENT, "COLUMN_NOT_FOUND",
                    sourceCatalogName, sourceSchemaName, sourceTableName, sourceColumnName);
        }
        return columnMetaData;
    }
    
    @Override
    public CachedForeignKeyMetaData[] getForeignKeys(String fkCatalogName,
            String fkSchemaName, String fkTableName)
    throws MetaDataException {
        // Null when the table is missing; otherwise the foreign keys held by the cached table.
        CachedTableMetaData table = getTable(fkCatalogName, fkSchemaName, fkTableName);
        if (table == null) {
            return null;
        }
        return table.getForeignKeys();
    }        
        
    @Override
    public CachedKeyMetaData[] getKeys(String sourceCatalogName,
            String sourceSchemaName, String sourceTableName)
    throws MetaDataException {
        // Null when the table is missing; otherwise the keys held by the cached table.
        CachedTableMetaData table = getTable(sourceCatalogName, sourceSchemaName, sourceTableName);
        if (table == null) {
            return null;
        }
        return table.getKeys();
    }
    
    @Override
    public QualifiedName getQualifiedTableName(String sourceName, String sourceCatalogName,
            String sourceSchemaName, String sourceTableOrFunctionName) {
        return new QualifiedName(sourceName, Catalog.createSchemaName(sourceCatalogName, sourceSchemaName), sourceTableOrFunctionName);
    }
    
    
    
    @Override
    public CatalogSession getCatalogSession(String sourceCatalogName)
    throws MetaDataException {
    	boolean exist = false;
        try {
            // Existence is checked here through this class's isCatalogExist, that is, the
            // WrapperManager registry, not the manager's catalog manager.
            exist = this.isCatalogExist(sourceCatalogName);
		}
		catch(LeSelectException ex) {
		    throw MetaDataException.reportedLeSelectException(ex);
		}
    	if (!exist) {
    		throw new MetaDataException("CATALOG_NOT_FOUND", sourceCatalogName);
    	}  
    	try {
    		// The manager builds a new CatalogSession each time.
    		return this.manager.getCatalogSession(this.session.getWrapperSession(sourceCatalogName));
    	}
    	catch (LeSelectException ex) {
    		throw MetaDataException.reportedLeSelectException(ex);
    	}
    }
    
    @Override
    public boolean isCatalogExist(String sourceCatalogName) throws LeSelectException{
    	// Treats the catalog name as a wrapper reference and asks the WrapperManager singleton
    	// whether that wrapper exists.
    	return WrapperManager.getInstance().exists(new WrapperReference(sourceCatalogName));
    }
    
    @Override
    public Capabilities getCapabilities(Source source)
    throws MetaDataException {
        WrapperSession wrapperSession = null;
    	try {
    		// The source name is used as the catalog name; no existence check is made before the
    		// manager looks up or builds the capabilities.
    		wrapperSession = this.session.getWrapperSession(source.getName());
    	}
    	catch (LeSelectException ex) {    		
            throw MetaDataException.reportedLeSelectException(ex);
    	}
        return this.manager.getCapabilities(wrapperSession);
    }
    
    /**
     * @return the ID of the wrapper session of the specified catalog
     */
    public String getCatalogID(String sourceCatalogName) throws LeSelectException {
		// LeSelectException from resolving the wrapper session is passed on unchanged.
		return session.getWrapperSession(sourceCatalogName).getID();
    }
}
