/*
 * Answers metadata lookups for one query session by forwarding them to the process-wide
 * MetaDataManager singleton, passing the session with each call. The constructor fails at once if
 * that singleton does not exist yet, so the manager must be started before any provider is built.
 * checkIfTableExist does no lookup; it fills in a name's missing schema and catalog from the
 * connection context and changes the caller's QualifiedName in place.
 */
package com.torvevia.datafederator.server.metadata;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.QuerySession;
import com.torvevia.datafederator.server.engine.analyser.AnalyserSemanticException;
import com.torvevia.datafederator.server.engine.analyser.TableMetaDataImpl;
import com.torvevia.datafederator.server.legacycore.Capabilities;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;

/**
 * Basic implementation of metadata provider.
 * 
 */
public class QueryServerMetadataProvider implements MetadataProvider {

    /**
     * Creates metadata provider. Requires the metadata manager instance to exist.
     */
    public QueryServerMetadataProvider(QuerySession querySession) {
        if (MetaDataManager.getInstance() == null) {
            throw new LeSelectFatalError("Please create the instance of MetadataManager, please start Query Server !");
        }
        session = querySession;
    }
    
    /**
     * Get capabilities of the source.
     */
    public Capabilities getCapabilities(Source source) throws MetaDataException {
        Capabilities caps;
        CapabilitiesManagement capManagement = MetaDataManager.getInstance()
                .getCapabilitiesManagement(getSession());
        caps = capManagement.getCapabilities(source);
        return caps;
    }

    /**
     * Get source corresponding to given table.
     */
    public Source getSource(QualifiedName tableName) throws LeSelectException {
        // The source is chosen from the catalog part of the name alone; schema and table parts
        // play no role here.
        return MetaDataManager.getInstance()
                .getDatabaseMetaData(getSession())
                .getCatalogSession(tableName.getCatalog());
    }
    
    /**
     * Get metadata of the given table.
     * @param tableName table identifier - should not contain any aliases (should be table exact name)
     * @return table metadata
     * @throws LeSelectException 
     */
    public com.torvevia.datafederator.server.legacycore.TableMetaData getTableMetadata(QualifiedName tableName)
            throws LeSelectException {
        // A new TableMetaDataImpl is built on each call; this provider caches nothing.
        return new TableMetaDataImpl(tableName, getSession());
    }
    
    private QuerySession getSession() {
        return session;
    }
    
    private QuerySession session;

    @Override
    public boolean checkIfTableExist(QualifiedName fromClauseEntity) throws LeSelectException {
        ConnectionContext cc = session.getConnectionContext();
        
        // Only missing parts are filled, and parts already set are kept. For example, 'orders'
        // with connection schema 'sales' and catalog 'c1' becomes c1.sales.orders. If the
        // connection has no default for a missing part, the name is rejected as an invalid table
        // or view name.
        if(fromClauseEntity.getSchema() == null) {
            if(cc.getSchema() == null) {
                throw new AnalyserSemanticException("INVALID_TABLE_OR_VIEW_NAME", new Object[]{fromClauseEntity});
            }
            fromClauseEntity.setSchema(cc.getSchema());
        }
        if(fromClauseEntity.getCatalog() == null) {
            if(cc.getCatalog() == null) {
                throw new AnalyserSemanticException("INVALID_TABLE_OR_VIEW_NAME", new Object[]{fromClauseEntity});
            }
            fromClauseEntity.setCatalog(cc.getCatalog());
        }
        // Reaching this line always yields true; failure is signalled only by the exceptions
        // above.
        return true;
    }
    
}
