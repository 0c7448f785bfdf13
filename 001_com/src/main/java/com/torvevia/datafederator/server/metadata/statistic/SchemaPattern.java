package com.torvevia.datafederator.server.metadata.statistic;

import com.torvevia.datafederator.server.engine.QuerySession;
import com.torvevia.datafederator.server.metadata.MetaDataException;

/**
 * Pattern used to select all statistics values associated to a schema
 */
public class SchemaPattern extends CatalogPattern {

    protected String schemaName;

    /**
     *
     * @param catalogName
     *            The name of the catalog to retrieve the ID
     */
    public SchemaPattern(QuerySession session, String catalogName, String schemaName) throws MetaDataException {
        super(session, catalogName);
        this.schemaName = schemaName;
    }

    public boolean matches(StatisticID id) {
        if (!super.matches(id)) {
            return false;
        }

        // A null schemaName throws NullPointerException for any id in the matching connector.
        if (!schemaName.equals(id.getSchemaName())) {
            return false;
        }

        return true;
    }

}
