/*
 * A six-part key of one statistic whose fields are final. Equality and the hash code both look at
 * all six parts, treating a null part as equal only to another null. This keeps equal keys with
 * equal hashes, so the class can serve as a hash map key. toString joins the parts into a readable
 * dotted form.
 */
package com.torvevia.datafederator.server.metadata.statistic;

import com.torvevia.datafederator.server.metadata.StatisticsType;

/**
 * Key of one statistic: connector ID, schema, table, column, secondary column and statistics
 * type. Any part may be null; equal parts make equal keys.
 */
public class StatisticID {

    private final String connectorID;

    private final String schemaName;

    private final String tableName;

    private final String columnName;

    private final String secondaryColumnName;

    private final StatisticsType statisticsType;

    public StatisticID(String connectorID, String schemaName, String tableName, String columnName,
            String secondaryColumnName, StatisticsType statisticsType) {
        this.connectorID = connectorID;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.columnName = columnName;
        this.secondaryColumnName = secondaryColumnName;
        this.statisticsType = statisticsType;
    }

    public String getConnectorID() {
        return connectorID;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getSecondaryColumnName() {
        return secondaryColumnName;
    }

    public StatisticsType getStatisticsType() {
        return statisticsType;
    }

    /**
     * Null-safe equality used for each part.
     */
    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof StatisticID)) return false;
        StatisticID o = (StatisticID) obj;
        // Two keys are equal only when all six parts match. A single differing part, for example
        // the secondary column, makes them different keys.
        return same(connectorID, o.connectorID) && same(schemaName, o.schemaName)
                && same(tableName, o.tableName) && same(columnName, o.columnName)
                && same(secondaryColumnName, o.secondaryColumnName)
                && same(statisticsType, o.statisticsType);
    }

    /**
     * Combines the parts as List.hashCode does, with a null part counting 0. For example, a key
     * with all six parts null hashes to 31 to the sixth power, 887503681.
     */
    public int hashCode() {
        int h = 1;
        for (Object o : new Object[] { connectorID, schemaName, tableName, columnName,
                secondaryColumnName, statisticsType }) {
            h = 31 * h + (o == null ? 0 : o.hashCode());
        }
        return h;
    }

    public String toString() {
        // Null parts print as "null", for example "c1.S.T.null.null:" followed by the type.
        return connectorID + "." + schemaName + "." + tableName + "." + columnName + "."
                + secondaryColumnName + ":" + statisticsType;
    }
}
