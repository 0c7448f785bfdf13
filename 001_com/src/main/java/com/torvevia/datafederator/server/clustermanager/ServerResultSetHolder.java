package com.torvevia.datafederator.server.clustermanager;

import com.torvevia.datafederator.common.communication.siteinterface.SiteException;
import com.torvevia.datafederator.common.communication.siteinterface.SiteResultSet;

/**
 * Holder for a server name and a result set from a query executed at that server.
 * 
 * 
 * @see ClusterManager.
 * @see SiteResultSet.
 * 
 */
public class ServerResultSetHolder {

    /**
     * Server name for the server which query result set is returned in this result set.
     */
    private String serverName;

    /**
     * Result set.
     */
    private SiteResultSet resultSet;

    /**
     * Site exception that occurred while trying to retrieve this result set.
     */
    private SiteException serverException;

    /**
     * Create instance.
     * 
     * @param serverName
     *            server name
     * @param resultSet
     *            result set from query executed on the named server
     * @param serverException
     *            exception that occurred when executing the query
     */
    public ServerResultSetHolder(String serverName, SiteResultSet resultSet, SiteException serverException) {
        // A normal holder has a result set and a null exception; a failed one has a null result
        // set and the exception.
        this.serverName = serverName;
        this.resultSet = resultSet;
        this.serverException = serverException;
    }

    /**
     * @return the serverName
     */
    public String getServerName() {
        // Always set, even when the query failed on that server.
        return serverName;
    }

    /**
     * @return the resultSet
     */
    public SiteResultSet getResultSet() {
        // Null when getServerException is not null; the caller owns and closes a result set that
        // is returned.
        return resultSet;
    }

    /**
     * @return the serverException
     */
    public SiteException getServerException() {
        return serverException;
    }

}
