/*
 * Selects statistics whose connector ID equals a given one. The ID is either passed in directly or
 * resolved from a catalog name through the query session's wrapper session.
 */
package com.torvevia.datafederator.server.metadata.statistic;

import com.torvevia.datafederator.server.engine.QuerySession;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.cache.Pattern;

public class CatalogPattern implements Pattern<StatisticID> {

    protected String connectorId;

    /**
     *
     * @param connectorId
     *            The ID of the connector to match
     */
    public CatalogPattern(String connectorId) throws MetaDataException {
        this.connectorId = connectorId;
    }

    public CatalogPattern(QuerySession session, String catalogName)
            throws MetaDataException {
        try {
            // A failure to resolve the wrapper session is rethrown as a MetaDataException, so
            // callers handle a single exception type.
            this.connectorId = session.getWrapperSession(catalogName).getID();
        } catch (LeSelectException lse) {
            throw MetaDataException.reportedLeSelectException(lse);
        }
    }

    public boolean matches(StatisticID id) {
        if (id == null) {
            return false;
        }

        // A pattern without a connector ID matches nothing, rather than matching IDs that have a
        // null connector.
        if (connectorId == null) {
            return false;
        }

        return connectorId.equals(id.getConnectorID());
    }

}
