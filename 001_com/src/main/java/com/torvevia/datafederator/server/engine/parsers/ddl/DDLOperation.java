package com.torvevia.datafederator.server.engine.parsers.ddl;

/**
 * The types of DDL operations that can be executed by a {@link DDLNode}.
 */
public enum DDLOperation {
    /**
     * ALTER and ALTER_PROPERTIES stay distinct because they raise different cluster events.
     */
    ALTER, ALTER_PROPERTIES, CREATE, DROP, RENAME, REFRESH, RESET
}
