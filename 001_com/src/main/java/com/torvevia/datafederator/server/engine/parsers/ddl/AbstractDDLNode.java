package com.torvevia.datafederator.server.engine.parsers.ddl;

/**
 * Abstract implementation of a DDL node.
 */
public abstract class AbstractDDLNode implements DDLNode {

    /**
     * {@inheritDoc DDLNode#getSecuredQuery()}
     */
    public String getSecuredQuery() {
        // Subclasses that do not override this return null, which DDLNode defines as "nothing
        // should be logged".
        return null;
    }

}
