package com.torvevia.datafederator.server.engine.parsers.ddl;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * This interface provides method to manage a node of a parsed DDL query. All
 * types of queries are managed: each DDLNode represents one syntactic class of
 * DDL operations modifying a database or operation managed on other types of
 * objects than the DB one (e.g. jobs, parameters, etc.)
 */
public interface DDLNode {

    /**
     * Executes the operation associated to the query implemented by this node.
     * The result of the operation is contained in the resulting schema and
     * resultset.
     * 
     * @param queryContext
     *            the server query context in which the query is executed
     * @return the resulting resultset
     * @throws LeSelectException
     *             contains the details of the error which occurred during the
     *             operation
     */
    public LSResultSet execute(final ServerQueryContext queryContext)
            throws LeSelectException;

    /**
     * Gets a version of the query in which the sensitive information are not
     * included.
     * 
     * @return the secure query or null if no query should be logged
     */
    public String getSecuredQuery();
}
