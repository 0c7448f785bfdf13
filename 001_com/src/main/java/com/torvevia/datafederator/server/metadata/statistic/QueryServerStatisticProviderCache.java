/*
 * Memoizes, for one query session, the statistics the optimizer asks for. Each request builds a
 * StatisticID for the table or column and returns the holder cached under it, fetching it once
 * from the session's StatisticsManagement if absent. getNeededStatistics then replays exactly the
 * set of holders requested so far.
 */
package com.torvevia.datafederator.server.metadata.statistic;

import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.QuerySession;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.server.metadata.StatisticsIterator;
import com.torvevia.datafederator.server.metadata.StatisticsManagement;
import com.torvevia.datafederator.server.metadata.StatisticsProvider;
import com.torvevia.datafederator.server.metadata.StatisticsType;
import com.torvevia.datafederator.server.metadata.StatisticsValueHolder;

import java.util.HashMap;
import java.util.Map;

public class QueryServerStatisticProviderCache implements StatisticsProvider {
    /**
     * Keyed by StatisticID, so repeated requests for the same catalog, schema, table, column and
     * type rely on StatisticID equality and hashing to share one entry.
     */
    private Map<StatisticID, StatisticsValueHolder> queryStatistics;

    private StatisticsManagement statisticManager;

    private QuerySession session;

    public QueryServerStatisticProviderCache(QuerySession session) {
        queryStatistics = new HashMap<StatisticID, StatisticsValueHolder>();

        MetaDataManager metadataManager = MetaDataManager
                .getInstance();
        // Resolved once at construction; the manager is obtained for this session.
        this.statisticManager = metadataManager
                .getStatisticManagement(session);
        this.session = session;
    }


    public StatisticsValueHolder getNbDistinctValues(
            QualifiedName qualifiedName, String columnName)
            throws MetaDataException {
        StatisticID cid = StatisticIDFactory.createStatisticID(
                session,
                qualifiedName.getCatalog(),
                qualifiedName.getSchema(),
                qualifiedName.getTable(),
                columnName,
                null,
                StatisticsType.NB_DISTINCT_VALUES);
        // A null result from the manager is stored as null, so the next request for the same ID
        // calls the manager again instead of being served from the map.
        if (queryStatistics.get(cid) == null) {
            queryStatistics.put(cid, statisticManager.getNbDistinctValues(qualifiedName,
                    columnName));
        }
        return queryStatistics.get(cid);
    }

    public StatisticsValueHolder getCardinality(
            QualifiedName qualifiedName) throws MetaDataException {
        // Cardinality is a table statistic, so both column names are null in its ID.
        StatisticID tid = StatisticIDFactory.createStatisticID(
                session,
                qualifiedName.getCatalog(),
                qualifiedName.getSchema(),
                qualifiedName.getTable(),
                null,
                null,
                StatisticsType.CARDINALITY);
        if (queryStatistics.get(tid) == null) {
            queryStatistics.put(tid, statisticManager.getCardinality(qualifiedName));
        }
        return queryStatistics.get(tid);
    }

    /**
     * Return an iterator presenting the statistics that have been loaded by
     * getXXX, ie, those statistics values the optimizer considered as useful
     *
     * @return iterator on the used statistics.
     */
    public StatisticsIterator getNeededStatistics() throws MetaDataException {
        // The iterator copies the map's values at this moment, so later requests do not change
        // what it returns.
        return new NeededStatisticsIteratorImpl(queryStatistics.values());
    }
}
