package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Turns an administration query string into an AdminQuery; analysing is kept apart from executing
 * so that a failure can surface before any context is needed.
 */
public interface AdminQueryAnalyser {
    
    /**
     * Analyse the administration query and produce an {@link AdminQuery}.
     * 
     * @param queryString       the sql query
     * @param connectionContext the context used at connection time
     * 
     * @return an {@link AdminQuery} object.
     * 
     * @exception LeSelectException if an error occurs while analysing query.
     */
    AdminQuery analyse( String queryString, ConnectionContext connectionContext )
    throws LeSelectException;
}
