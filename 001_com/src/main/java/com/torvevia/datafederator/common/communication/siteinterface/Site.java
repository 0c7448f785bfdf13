package com.torvevia.datafederator.common.communication.siteinterface;

import java.util.Properties;

/**
 * A remote query server ("site") seen by a client of its communication module: open a session with
 * connection properties (user, password...), run queries, close.
 */
public interface Site {

    /** Opens the session; props are sent to the server as connection properties. */
    void open(Properties props) throws SiteException;

    /** Runs a query on a new statement of the session; closing the result closes that statement. */
    SiteResultSet executeQuery(String query) throws SiteException;

    /**
     * Ends the session opened by open. Queries fail until it is opened again; a second close does
     * nothing.
     */
    void close() throws SiteException;
}
