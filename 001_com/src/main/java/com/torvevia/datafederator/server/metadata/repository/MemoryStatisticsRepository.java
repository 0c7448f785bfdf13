/*
 * Keeps statistics in memory as rows in an insertion-ordered map, keyed by the six-part list from
 * key(), next to a map of versions per connector. The three addOrUpdate methods all go through
 * update. For each input row it creates a stored row if the key is new, overwrites only one part
 * of it, and then raises the connector's version once. The read methods go through select, which
 * filters the rows and wraps them with a version. Every method that reads or changes the two maps
 * is synchronized.
 */
package com.torvevia.datafederator.server.metadata.repository;

import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.StatisticsUsagePolicyType;
import com.torvevia.datafederator.server.metadata.statistic.RStatisticsIteratorImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Statistics repository kept in memory: one row per (connector ID, schema, table, column,
 * secondary column, statistics type) holding the user value and time, the source value and time
 * and the usage policy, plus a version per connector that goes up on every change of its rows.
 */
public class MemoryStatisticsRepository implements StatisticsRepository {

    /** One stored statistic. */
    private static final class Row {
        String connectorId, schema, table, column, secondaryColumn;
        int type;
        Long userValue, sourceValue;
        /**
         * -1 marks a time that has never been set.
         */
        long userTime = -1, sourceTime = -1;
        /**
         * Keeps the default policy until a POLICY update stores one.
         */
        int policy = StatisticsUsagePolicyType.DEFAULT.toInt();
    }

    /** The rows of the given statistics, read through the iterator's add methods. */
    private static final class RStatisticsImpl extends RStatisticsIteratorImpl {
        /**
         * The version given at construction. getConnectorStatisticsVersionNumber returns it
         * without looking at the repository again.
         */
        private final long version;

        /**
         * Values are read from the rows at this point, so later changes to the rows do not show. A
         * null value is passed as "absent" with -1, for example a null sourceValue gives false and
         * -1.
         */
        RStatisticsImpl(List<Row> rows, long version) throws MetaDataException {
            this.version = version;
            for (Row r : rows) {
                addStatistics(r.connectorId, r.schema, r.table, r.column, r.secondaryColumn, r.type,
                        r.sourceValue != null, r.sourceValue == null ? -1 : r.sourceValue.longValue(),
                        r.sourceTime, r.userValue != null, r.userValue == null ? -1 : r.userValue
                                .longValue(), r.userTime, r.policy);
            }
        }

        public long getConnectorStatisticsVersionNumber() {
            return version;
        }
    }

    /** Connector IDs and their versions. */
    private static final class RStatisticsConnectorsImpl implements RStatisticsConnectors {
        private final Iterator<Map.Entry<String, Long>> it;

        private Map.Entry<String, Long> current;

        RStatisticsConnectorsImpl(Map<String, Long> versions) {
            // Iterates over copies of the version map and its entries, so later version changes do
            // not affect an iterator already handed out. The order is the hash map's order, not
            // any sorted order.
            it = new ArrayList<Map.Entry<String, Long>>(new HashMap<String, Long>(versions).entrySet()).iterator();
        }

        public boolean next() {
            // Sets current to null at the end. The getters therefore need a prior next() that
            // returned true.
            current = it.hasNext() ? it.next() : null;
            return current != null;
        }

        public void close() {
        }

        public String getConnectorId() {
            return current.getKey();
        }

        public long getStatisticsVersionNumber() {
            return current.getValue().longValue();
        }
    }

    /**
     * Selects which part of a row update overwrites.
     */
    private static final int USER = 0, SOURCE = 1, POLICY = 2;

    /**
     * Keys are lists of the six key parts, so two keys with equal parts, nulls included, find the
     * same row. The linked map makes reads return rows in the order they were first added.
     */
    private final Map<List<Object>, Row> rows = new LinkedHashMap<List<Object>, Row>();

    /**
     * The last version of each connector. A connector that is absent counts as version 0.
     */
    private final Map<String, Long> versions = new HashMap<String, Long>();

    private static List<Object> key(String connectorId, String schema, String table, String column,
            String secondaryColumn, int type) {
        // The type is boxed so that keys built by separate calls compare equal by value.
        return Arrays.<Object>asList(connectorId, schema, table, column, secondaryColumn, Integer.valueOf(type));
    }

    /**
     * Raises the connector's version by one and stores it. For example version 3 becomes 4, and
     * the first change of a connector gives 1.
     */
    private long nextVersion(String connectorId) {
        long v = getConnectorStatisticsVersionNumber(connectorId) + 1;
        versions.put(connectorId, Long.valueOf(v));
        return v;
    }

    /** Stores one part of each input row and returns the stored rows. */
    private synchronized RStatistics update(String connectorId, RStatistics in, int part)
            throws StatisticsRepositoryException {
        List<Row> updated = new ArrayList<Row>();
        try {
            while (in.next()) {
                List<Object> k = key(connectorId, in.getSchemaName(), in.getTableName(), in.getColumnName(),
                        in.getSecondaryColumnName(), in.getStatisticsType());
                // A new key gets a row that has only its key parts set, no values, and the default
                // policy.
                Row r = rows.get(k);
                if (r == null) {
                    r = new Row();
                    r.connectorId = connectorId;
                    r.schema = in.getSchemaName();
                    r.table = in.getTableName();
                    r.column = in.getColumnName();
                    r.secondaryColumn = in.getSecondaryColumnName();
                    r.type = in.getStatisticsType();
                    rows.put(k, r);
                }
                // Only the chosen part is replaced and the other parts are kept. For example, a
                // user update on a row that holds a source value leaves the source value in place.
                if (part == USER) {
                    r.userValue = in.getUserValue();
                    r.userTime = in.getUserTime();
                } else if (part == SOURCE) {
                    r.sourceValue = in.getSourceValue();
                    r.sourceTime = in.getSourceTime();
                } else {
                    r.policy = in.getUsagePolicyType();
                }
                // Rows are collected in input order. If the same key appears twice, both entries
                // point to the same row and show its final values, because RStatisticsImpl reads
                // them only after the loop.
                updated.add(r);
            }
            // The version goes up once per call, after every row is stored, even when the input
            // has no rows.
            return new RStatisticsImpl(updated, nextVersion(connectorId));
        } catch (StatisticsRepositoryException e) {
            // Passed on unchanged. Any other MetaDataException from the input is wrapped with the
            // REPORTED_ERROR code.
            throw e;
        } catch (MetaDataException e) {
            throw new StatisticsRepositoryException(MetaDataException.COMPONENT, "REPORTED_ERROR", e, e);
        }
    }

    public RStatistics addOrUpdateStatisticsUserValue(String connectorId, RStatistics inStatistics)
            throws StatisticsRepositoryException {
        return update(connectorId, inStatistics, USER);
    }

    public RStatistics addOrUpdateStatisticsSourceValue(String connectorId, RStatistics inStatistics)
            throws StatisticsRepositoryException {
        return update(connectorId, inStatistics, SOURCE);
    }

    public RStatistics addOrUpdateStatisticsUsagePolicyType(String connectorId, RStatistics inStatistics)
            throws StatisticsRepositoryException {
        return update(connectorId, inStatistics, POLICY);
    }

    private static boolean same(String a, String b) {
        // Null-safe equality: null matches only null.
        return a == null ? b == null : a.equals(b);
    }

    /** The rows of the connector (all if null), of the schema and table when given. */
    private synchronized RStatistics select(String connectorId, boolean bySchema, String schema,
            boolean byTable, String table) throws StatisticsRepositoryException {
        List<Row> result = new ArrayList<Row>();
        // A linear scan over every stored row.
        for (Row r : rows.values()) {
            // A null connectorId matches every connector. A false flag ignores that part, while a
            // true flag with a null name matches only rows whose part is null. Example:
            // select("c1", true, "S", false, null) returns every table of schema S for connector
            // c1.
            if ((connectorId == null || connectorId.equals(r.connectorId)) && (!bySchema || same(schema, r.schema))
                    && (!byTable || same(table, r.table))) {
                result.add(r);
            }
        }
        try {
            // Reading across all connectors has no single version, so -1 is reported.
            return new RStatisticsImpl(result, connectorId == null ? -1 : getConnectorStatisticsVersionNumber(connectorId));
        } catch (MetaDataException e) {
            throw new StatisticsRepositoryException(MetaDataException.COMPONENT, "REPORTED_ERROR", e, e);
        }
    }

    /** The catalog name is the connector ID. */
    public RStatistics getTableStatistics(String inCatalogName, String inSchemaName, String inTableName)
            throws StatisticsRepositoryException {
        // The catalog name is used as the connector ID.
        return select(inCatalogName, true, inSchemaName, true, inTableName);
    }

    public RStatistics getSchemaStatistics(String inCatalogName, String inSchemaName)
            throws StatisticsRepositoryException {
        return select(inCatalogName, true, inSchemaName, false, null);
    }

    public RStatistics getConnectorStatistics(String inConnectorId) throws StatisticsRepositoryException {
        return select(inConnectorId, false, null, false, null);
    }

    public RStatistics getStatistics() throws StatisticsRepositoryException {
        return select(null, false, null, false, null);
    }

    /** @return the version of the connector's statistics, 0 before any change */
    public synchronized long getConnectorStatisticsVersionNumber(String inConnectorId) {
        Long v = versions.get(inConnectorId);
        return v == null ? 0 : v.longValue();
    }

    public synchronized RStatisticsConnectors getConnectorStatisticsVersionNumber() {
        // The result iterates over a copy of the versions taken while this lock is held.
        return new RStatisticsConnectorsImpl(versions);
    }

    public synchronized void dropConnector(String inConnectorId) throws StatisticsRepositoryException {
        // Removes every row of the connector. The version is then raised, so the connector stays
        // in the version map with its new number.
        for (Iterator<Row> it = rows.values().iterator(); it.hasNext();) {
            if (inConnectorId.equals(it.next().connectorId)) it.remove();
        }
        nextVersion(inConnectorId);
    }

    /** Removes the given rows of the connector and returns its new version. */
    public synchronized long dropConnectorStatistics(String inConnectorId, RStatistics inStatistics)
            throws StatisticsRepositoryException {
        try {
            while (inStatistics.next()) {
                // Each input row removes at most one stored row, and unknown keys are ignored. The
                // version is raised after the loop even if nothing was removed.
                rows.remove(key(inConnectorId, inStatistics.getSchemaName(), inStatistics.getTableName(),
                        inStatistics.getColumnName(), inStatistics.getSecondaryColumnName(), inStatistics
                                .getStatisticsType()));
            }
        } catch (StatisticsRepositoryException e) {
            throw e;
        } catch (MetaDataException e) {
            throw new StatisticsRepositoryException(MetaDataException.COMPONENT, "REPORTED_ERROR", e, e);
        }
        return nextVersion(inConnectorId);
    }

    public synchronized void clear() throws StatisticsRepositoryException {
        rows.clear();
        // Resets every version to 0, so the next change of a connector reports 1 again.
        versions.clear();
    }

    /**
     * Nothing is held outside the two maps, so there is nothing to release.
     */
    public void shutdown() throws StatisticsRepositoryException {
    }
}
