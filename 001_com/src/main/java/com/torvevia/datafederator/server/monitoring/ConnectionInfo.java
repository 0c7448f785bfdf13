/*
 * Copies a connection context's catalog, schema, user name and id at construction and stores the
 * QueryInfo passed in. Afterwards only the session parameters can change, through their setter;
 * the other values keep what the context held when the object was built.
 */
package com.torvevia.datafederator.server.monitoring;

import com.torvevia.datafederator.server.api.ConnectionContext;

/**
 *
 * ConnectionInfo keeps the catalog, schema, user name and id of a connection to the datafederator server.
 * 
 */
public class ConnectionInfo {
    private String catalog;
    private String schema;
    private String userName;
    private String id;
    /**
     * Not set by the constructor, so it stays null until setSessionParameters is called.
     */
    private String sessionParameters;

    private QueryInfo queryInfo;

    public ConnectionInfo(ConnectionContext conContext, QueryInfo queryInfo) {
        catalog = conContext.getCatalog();
        schema = conContext.getSchema();
        // If getUser() returns null, construction fails here with NullPointerException.
        userName = conContext.getUser().getName();
        id = conContext.getID();

        this.queryInfo = queryInfo;
    }

    public QueryInfo getQueryInfo() {
        return queryInfo;
    }

    public String getUserName() {
        return userName;
    }

    public String getID() {
        return id;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getSessionParameters() {
        return sessionParameters;
    }

    public void setSessionParameters(String sessionParameters) {
        this.sessionParameters = sessionParameters;
    }
}
