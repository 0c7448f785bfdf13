/*
 * Builds StatisticID keys either from a known connector id or by resolving a catalog name through
 * the query session's wrapper session. Callers in this package pass the column name and then the
 * secondary column name, with null for both on table-level statistics.
 */
package com.torvevia.datafederator.server.metadata.statistic;

import com.torvevia.datafederator.server.engine.QuerySession;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.StatisticsType;

public class StatisticIDFactory
{

    public static StatisticID createStatisticID(String connectorID, String schemaName, String tableName, String sourceColumnName,
            String targetColumnName, StatisticsType type) throws MetaDataException
    {
        return new StatisticID(connectorID, schemaName, tableName, sourceColumnName, targetColumnName, type);
    }

    public static StatisticID createStatisticID(QuerySession session,String catalogName,String schemaName, String tableName, String sourceColumnName,
            String targetColumnName, StatisticsType type) throws MetaDataException
    {
        try
        {
            // Uses the same catalog-to-connector lookup as StatisticsManagementImpl, so the key
            // holds the connector id rather than the catalog name.
            return new StatisticID(session.getWrapperSession(catalogName).getID(), schemaName, tableName, sourceColumnName, targetColumnName, type);
        }
        catch (LeSelectException lse)
        {
            // Lookup failures surface as the declared MetaDataException.
            throw MetaDataException.reportedLeSelectException(lse);
        }
    }
}
