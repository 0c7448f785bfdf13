package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.common.api.LSDriverException;
import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.api.LSConnection;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Each Routine node represents a parsed routine from a sql Query, and it executes the associated request.
 */
public interface RoutineNode {

    /**
     * Name of the routine as parsed from the query.
     */
    public String getName();

    /**
     * Execute a query and return a result set.
     * @param connection
     * @param queryContext
     * @return the result set
     * @throws LSDriverException
     * @throws LeSelectException
     */
    public LSResultSet execute(LSConnection connection, ServerQueryContext queryContext) throws LSDriverException,
        LeSelectException;
}
