/*
 * Statement handle contract: mark for closing, wait until closed, cancel, and return the query
 * text.
 */
package com.torvevia.datafederator.server.communication.ebus.managers.querymanager;

import java.sql.SQLException;

public interface LSStatementId
{

    public void setToBeClosed();
    public void waitUntilClosed(boolean wait) throws SQLException;
    public void cancel();
    public String getQuery();
}
