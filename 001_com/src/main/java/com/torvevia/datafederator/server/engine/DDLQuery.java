/*
 * Represents an analysed DDL statement: it exposes its parsed DDL node, runs against a server
 * query context to produce a result set, and supplies a cluster event.
 */
package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.clustermanager.ClusterEvent;
import com.torvevia.datafederator.server.engine.parsers.ddl.DDLNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Analysed DDL script
 */
public interface DDLQuery {

    public DDLNode getDDLNode();

    public LSResultSet execute(ServerQueryContext ctx)
            throws LeSelectException;

    public ClusterEvent getClusterEvent();
}
