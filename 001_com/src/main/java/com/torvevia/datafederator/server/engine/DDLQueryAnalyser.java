package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Analyse DDL statements creates DDLQuery Possibly includes a parser and
 * semantic analyser
 */
public interface DDLQueryAnalyser {

    /**
     * Parsing and semantic errors are reported as LeSelectException.
     */
    public DDLQuery analyse(String query, ConnectionContext context) throws LeSelectException;

}
