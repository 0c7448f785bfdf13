/*
 * Gives the engine a query context that needs no server connection. The timestamp and the default
 * collation are taken once at construction. The connection context does nothing on its setters and
 * grants every authorization check. Metadata and statistics providers are injected through
 * setters, and both must be set before the engine asks for them, since the getters otherwise
 * return null. The sql argument is neither stored nor read.
 */
package com.sap.datafederator.inputcolumns.impl;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.api.LSConnection;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.legacycore.AuthenticationException;
import com.torvevia.datafederator.server.legacycore.DBAction;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.User;
import com.torvevia.datafederator.server.metadata.MetadataProvider;
import com.torvevia.datafederator.server.metadata.StatisticsProvider;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.server.util.collate.CollationFactory;
import com.torvevia.datafederator.server.util.collate.LeSelectCollateException;

import java.sql.Timestamp;
import java.util.Locale;
import java.util.Map;

/**
 * A minimal query context. Its connection context does nothing.
 *
 */
public class FakeQueryContext implements QueryContext {
    /**
     * The only name reported by the user of any connection context returned here.
     */
    private static final String DEFAULT_USER = "EmbeddedServicesUser";
    /**
     * Captured once in the constructor, so every getTimestamp call on this context returns the
     * same value.
     */
    private long currentTimestamp;
    /**
     * Default collation, served as both the sort and the comparison collation.
     */
    private Collation collation;

    /**
     * Null until setMetadataProvider is called; the statistics provider below is likewise null
     * until its setter runs.
     */
    private FederationLayerMetadataProvider flMetadataProvider;
    private FederationLayerStatisticsProvider flStatisticsProvider;

    /**
     * A LeSelectException from the collation lookup propagates out of the constructor.
     */
    public FakeQueryContext(String sql) throws LeSelectException {
        collation = CollationFactory.getCollation( CollationFactory.getDefaultCollationParameter() );
        currentTimestamp = System.currentTimeMillis();
    }
    
    @Override
    public long getTimestamp() {
        return currentTimestamp;
    }

    @Override
    public String getQueryID() {
        // No query identifier is assigned.
        return null;
    }

    @Override
    public ConnectionContext getConnectionContext() {
        // A new anonymous instance is built on each call; it holds no state of its own and reads
        // the collation from the enclosing context.
        return new ConnectionContext() {
            
            // Every setter is a no-op, so values passed to them are never seen by the getters.
            @Override
            public void setSortCollation( String locale ) throws LeSelectCollateException {
                //nop
            }
            
            @Override
            public void setSchema( String schema ) throws LeSelectException {
                //nop
            }
            
            @Override
            public void setLocale( String locale ) throws LeSelectException {
                //nop
            }
            
            @Override
            public void setDataLocale( String locale ) throws LeSelectException {
                //nop
            }
            
            @Override
            public void setCompCollation( String locale ) throws LeSelectCollateException {
                //nop
            }
            
            @Override
            public void setCatalog( String catalog ) throws LeSelectException {
                //nop
            }
            
            // No option is ever unlocked.
            @Override
            public boolean isUnlocked( String option ) {
                return false;
            }
            
            // The user is never treated as an admin.
            @Override
            public boolean isAdmin() {
                return false;
            }
            
            @Override
            public User getUser() {
                // A new user is built on each call; it has no credentials, so both
                // secondary-credential getters and getCredential return null, and close does
                // nothing.
                return new User() {
                    
                    @Override
                    public Object getSecondaryCredential( String name, String family ) throws AuthenticationException {
                        return null;
                    }
                    
                    @Override
                    public Object getSecondaryCredential( String familyName ) throws AuthenticationException {
                        return null;
                    }
                    
                    @Override
                    public String getName() {
                        return DEFAULT_USER;
                    }
                    
                    @Override
                    public String getCredential( String familyName ) {
                        return null;
                    }

                    @Override
                    public void close() {
                    }
                    
                };
            }
            
            // Sort and comparison collation are the same object, built in the constructor.
            @Override
            public Collation getSortCollation() {
                return collation;
            }
            
            // Schema, catalog, locale, data locale, login time, connection, ID and readable form
            // are all null, so callers of these getters must handle null.
            @Override
            public String getSchema() {
                return null;
            }
            
            @Override
            public Timestamp getLoginTime() {
                return null;
            }
            
            @Override
            public Locale getLocale() {
                return null;
            }
            
            @Override
            public String getID() {
                return null;
            }
            
            @Override
            public Locale getDataLocale() {
                return null;
            }
            
            @Override
            public LSConnection getConnection() {
                return null;
            }
            
            @Override
            public Collation getCompCollation() {
                return collation;
            }
            
            @Override
            public String getCatalog() {
                return null;
            }
            
            // All three authorization overloads grant access whatever the action, object or
            // options.
            @Override
            public Boolean checkAuthorization( 
                    DBAction authRequest, 
                    String authObject, 
                    boolean authIfExists ) throws LeSelectException {
                return true;
            }
            
            @Override
            public boolean checkAuthorization( 
                    DBAction authRequest, 
                    String authObject, 
                    Map<String, String> authOptions ) throws LeSelectException {
                return true;
            }
            
            @Override
            public boolean checkAuthorization( DBAction authRequest, String authObject ) throws LeSelectException {
                return true;
            }

            @Override
            public String getHumanReadable() {
                return null;
            }
        };
    }


    /**
     * Returns whatever setMetadataProvider last stored, or null if it was never called.
     */
    @Override
    public MetadataProvider getMetadataProvider() {
        return flMetadataProvider;
    }

    public void setMetadataProvider(FederationLayerMetadataProvider flMetadataProvider) {
        this.flMetadataProvider = flMetadataProvider;
    }

    /**
     * Returns whatever setStatisticsProvider last stored, or null if it was never called.
     */
    @Override
    public StatisticsProvider getStatisticsProvider() {
        return flStatisticsProvider;
    }

    public void setStatisticsProvider(FederationLayerStatisticsProvider flStatisticsProvider) {
        this.flStatisticsProvider = flStatisticsProvider;
    }
}
