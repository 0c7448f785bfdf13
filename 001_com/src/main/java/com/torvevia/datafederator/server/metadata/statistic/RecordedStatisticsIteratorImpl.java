/*
 * Snapshots the cached statistics whose keys match a pattern and lets callers walk them in sorted
 * order. The constructor lists the matching keys, reads each cached holder, wraps it with the
 * catalog name resolved from its connector ID, and sorts the wrappers. next steps through that
 * list, and the value getters read the current wrapper. The usage getters go back to the cache at
 * call time for the key's priority record, so they reflect current access statistics while the
 * values stay as they were at construction.
 */
package com.torvevia.datafederator.server.metadata.statistic;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.RecordedStatisticsIterator;
import com.torvevia.datafederator.server.metadata.StatisticsType;
import com.torvevia.datafederator.server.metadata.StatisticsUsagePolicyType;
import com.torvevia.datafederator.server.metadata.cache.Cache;
import com.torvevia.datafederator.server.metadata.cache.Pattern;
import com.torvevia.datafederator.server.wrappermanager.WrapperManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This iterator presents all values recorded in the cache as vended statistics.
 */
public class RecordedStatisticsIteratorImpl implements RecordedStatisticsIterator {

    private Iterator<StatisticsValueHolderSession> values;
    private StatisticsValueHolderSession currentValue;
    private Cache<StatisticID, CachedStatisticsValueHolder> cache;
    /**
     * Per-iterator map from connector ID to name, so each connector is looked up once however many
     * statistics it has.
     */
    private Map<String, String> connectorNameMap = new HashMap<String, String>();

    public RecordedStatisticsIteratorImpl(Cache<StatisticID, CachedStatisticsValueHolder> cache, Pattern<StatisticID> pattern) throws MetaDataException {
        try {
            // Only keys matching the pattern are read; if none match, the first call to next
            // returns false.
            List<StatisticID> keys = cache.getKeys(pattern);
            List<StatisticsValueHolderSession> valuesList = new ArrayList<StatisticsValueHolderSession>(keys.size());
            for (StatisticID key : keys) {
                CachedStatisticsValueHolder cachedValue = cache.get(key, false);
                String catalogName = getConnectorName(key.getConnectorID());
                StatisticsValueHolderSession value = new StatisticsValueHolderSession(catalogName, cachedValue);
                valuesList.add(value);
            }
            // Order is defined by StatisticsIteratorComparator, the same comparator
            // NeededStatisticsIteratorImpl uses.
            Collections.sort(valuesList, new StatisticsIteratorComparator());
            values = valuesList.iterator();
            // Kept only for the priority getters; the values are already held in the sorted list.
            this.cache = cache;
        } catch (LeSelectException lse) {
            // Failures from the cache or the wrapper manager surface as MetaDataException.
            throw MetaDataException.reportedLeSelectException(lse);
        }
    }

    private String getConnectorName(String connectorID) throws LeSelectException {
        String name = connectorNameMap.get(connectorID);
        // A null name is not treated as a hit, so it is looked up again on the next request for
        // that ID.
        if (name == null) {
            name = retrieveConnectorName(connectorID);
            connectorNameMap.put(connectorID, name);
        }
        return name;
    }

    /**
     * Asks the wrapper manager for the connector's reference and returns that reference's name.
     */
    private String retrieveConnectorName(String connectorID) throws LeSelectException {
        WrapperReference wr = WrapperManager
                .getInstance()
                .getWrapperReference(connectorID);
        return wr.getName();
    }
    public String getCatalogName() {
        return currentValue.getCatalogName();
    }

    public String getSchemaName() {
        return currentValue.getSchemaName();
    }

    public String getTableName() {
        return currentValue.getTableName();
    }

    public String getColumnName() {
        return currentValue.getColumnName();
    }

    public String getSecondaryColumnName() {
        return currentValue.getSecondaryColumnName();
    }

    public StatisticsType getStatisticsType() {
        return currentValue.getStatisticsType();
    }

    public long getSourceLastUpdateTime() {
        return currentValue.getSourceTime();
    }

    public long getSourceValue() {
        return currentValue.getSourceValue();
    }

    public long getUserLastUpdateTime() {
        return currentValue.getUserTime();
    }

    public long getUserValue() {
        return currentValue.getUserValue();
    }

    public long getLastUpdateTime() {
        return currentValue.getTime();
    }

    public long getValue() {
        return currentValue.getValue();
    }

    public StatisticsUsagePolicyType getPolicy() {
        return currentValue.getPolicy();
    }

    public boolean isSourceValueAvailable() {
        return currentValue.isSourceValueAvailable();
    }

    public boolean isUserValueAvailable() {
        return currentValue.isUserValueAvailable();
    }

    public boolean isValueAvailable() {
        return currentValue.isValueAvailable();
    }

    /**
     * Drops the cache as well, so the priority getters cannot be used after close.
     */
    public void close() {
        currentValue = null;
        values = null;
        cache = null;
    }

    /**
     * Getters are valid only after this returns true; at the end it keeps the last entry.
     */
    public boolean next() throws MetaDataException {
        if (values.hasNext()) {
            currentValue = values.next();
            return true;
        }
        return false;
    }


    /**
     * Each of the three priority getters calls getPriority again, reading the cache's current
     * entry for the current key.
     */
    public long getLastRequestTime() {
        return cache.getPriority(currentValue.getStatisticID())
                .getTimestamp();
    }

    public double getUsageWeight() {
        return cache.getPriority(currentValue.getStatisticID())
                .getUsage();
    }

    public long getNumberOfRequests() {
        return cache.getPriority(currentValue.getStatisticID())
                .getNbRequests();
    }
}
