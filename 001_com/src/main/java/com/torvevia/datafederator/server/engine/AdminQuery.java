package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Produced by AdminQueryAnalyser.analyse and run once the server query context is known.
 */
public interface AdminQuery {
    /**
     * Executes the administration query and get the result to display.
     * 
     * @param context Server query context
     * 
     * @return The server result set.
     * 
     * @exception LeSelectException if an error occurs during execution.
     */
    LSResultSet execute( ServerQueryContext context ) throws LeSelectException;
}
