/*
 * Collects statistics rows, then replays them through the RStatistics interface. Work happens in
 * two phases tracked by itStat: while it is null, addStatistics and the three list-based add
 * methods append rows. The first call to next creates the iterator, and from then until close the
 * add methods append nothing. Each row records a source side and a user side, each with a defined
 * flag, value and time, plus a policy code. Getters read the row next last returned and hide an
 * undefined side behind -1 or null; reaching the end closes the object and empties the list.
 */
package com.torvevia.datafederator.server.metadata.statistic;

import com.torvevia.datafederator.server.metadata.InputStatisticsValueHolder;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.StatisticsUsagePolicyType;
import com.torvevia.datafederator.server.metadata.repository.RStatistics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RStatisticsIteratorImpl implements RStatistics {
    /**
     * Rows in insertion order. Rows are never merged, so one statistic supplied by the source
     * list, the user list and the policy list yields three separate rows.
     */
    List<DStatistics> statList = new ArrayList<DStatistics>();

    /**
     * Null during the build phase and again after close; non-null only while iterating.
     */
    Iterator<DStatistics> itStat;

    /**
     * One row of the replay; the statistics type and usage policy are kept as the int codes
     * returned by toInt.
     */
    private class DStatistics {
        private String connectorId;
        private String schemaName;
        private String tableName;
        private String columnName;
        private String secondaryColumnName;

        private int type;

        private boolean isSourceDefined;
        private long sourceValue;
        private long sourceTime;

        private boolean isUserDefined;
        private long userValue;
        private long userTime;

        private int usagePolicyType;

        protected DStatistics(
                String connectorId,
                String schemaName,
                String tableName,
                String columnName,
                String secondaryColumnName,
                int type,
                boolean isSourceDefined,
                long sourceValue,
                long sourceTime,
                boolean isUserDefined,
                long userValue,
                long userTime,
                int usagePolicyType) {
            this.connectorId = connectorId;
            this.schemaName = schemaName;
            this.tableName = tableName;
            this.columnName = columnName;
            this.secondaryColumnName = secondaryColumnName;
            this.type = type;
            this.isSourceDefined = isSourceDefined;
            this.sourceValue = sourceValue;
            this.sourceTime = sourceTime;
            this.isUserDefined = isUserDefined;
            this.userValue = userValue;
            this.userTime = userTime;
            this.usagePolicyType = usagePolicyType;
        }

    }

    /**
     * Constructor. Statistics are added afterwards with the add methods.
     */
    public RStatisticsIteratorImpl() throws MetaDataException {
    }

    /**
     * Returns true when the row was appended. Once iteration has started it returns false and the
     * row is dropped.
     */
    protected boolean addStatistics(
        String connectorId,
        String schema,
        String table,
        String column,
        String secondaryColumn,
        int type,
        boolean isSourceDefined,
        long sourceValue,
        long sourceTime,
        boolean isUserDefined,
        long userValue,
        long userTime,
        int usagePolicyType) {
        if (itStat == null) {
            statList.add(
                    new DStatistics(
                            connectorId,
                            schema,
                            table,
                            column,
                            secondaryColumn,
                            type,
                            isSourceDefined,
                            sourceValue,
                            sourceTime,
                            isUserDefined,
                            userValue,
                            userTime,
                            usagePolicyType));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds one row per input whose catalog name equals catalogName, so catalogName must be
     * non-null. Only the source side is filled; the user side is marked undefined with -1 and the
     * policy is DEFAULT.
     */
    protected void addSourceStatistics(
        String connectorId,
        String catalogName,
        List<? extends InputStatisticsValueHolder> stats) {
        Iterator<? extends InputStatisticsValueHolder> it = stats.iterator();
        while (it.hasNext()) {
            InputStatisticsValueHolder stat = it.next();
            // The itStat check is made per element, so once iteration has started every remaining
            // input is skipped without notice.
            if (catalogName.equals(stat.getCatalogName()) && itStat == null) {
                long value = -1;
                boolean isAvailable = false;
                // A null value still yields a row, with the source side undefined. A non-numeric
                // string makes Long.parseLong throw NumberFormatException, which stops the loop
                // with the earlier rows already added.
                if (stat.getValue() != null) {
                    value = Long.parseLong(stat.getValue());
                    isAvailable = true;
                }
                statList.add(
                        new DStatistics(
                            connectorId,
                            stat.getSchemaName(),
                            stat.getTableName(),
                            stat.getColumnName(),
                            stat.getSecondaryColumnName(),
                            stat.getStatisticsType().toInt(),
                            isAvailable,
                            value,
                            stat.getTime(),
                            false,
                            -1,
                            -1,
                            StatisticsUsagePolicyType.DEFAULT
                                .toInt()));
            }
        }
    }

    /**
     * Mirror of addSourceStatistics with the roles swapped: the user side carries the parsed value
     * and time, and the source side is undefined.
     */
    protected void addUserStatistics(
        String connectorId,
        String catalogName,
        List<? extends InputStatisticsValueHolder> stats) {
        Iterator<? extends InputStatisticsValueHolder> it = stats.iterator();
        while (it.hasNext()) {
            InputStatisticsValueHolder stat = it.next();
            if (catalogName.equals(stat.getCatalogName()) && itStat == null) {
                long value = -1;
                boolean isAvailable = false;
                if (stat.getValue() != null) {
                    value = Long.parseLong(stat.getValue());
                    isAvailable = true;
                }
                statList.add(
                        new DStatistics(
                            connectorId,
                            stat.getSchemaName(),
                            stat.getTableName(),
                            stat.getColumnName(),
                            stat.getSecondaryColumnName(),
                            stat.getStatisticsType().toInt(),
                            false,
                            -1,
                            -1,
                            isAvailable,
                            value,
                            stat.getTime(),
                            StatisticsUsagePolicyType.DEFAULT
                                .toInt()));
            }
        }
    }

    /**
     * Rows from this list carry only a usage policy. Both value sides are undefined, so the value
     * getters return null and the time getters -1 for them.
     */
    protected void addPolicyStatistics(
        String connectorId,
        String catalogName,
        List<? extends InputStatisticsValueHolder> stats) {
        Iterator<? extends InputStatisticsValueHolder> it = stats.iterator();
        while (it.hasNext()) {
            InputStatisticsValueHolder stat = it.next();
            if (catalogName.equals(stat.getCatalogName()) && itStat == null) {
                StatisticsUsagePolicyType value = StatisticsUsagePolicyType.DEFAULT;
                // A missing value falls back to DEFAULT rather than skipping the row.
                if (stat.getValue() != null) {
                    value = StatisticsUsagePolicyType.valueOf(stat.getValue()
                            );
                }
                statList.add(
                        new DStatistics(
                            connectorId,
                            stat.getSchemaName(),
                            stat.getTableName(),
                            stat.getColumnName(),
                            stat.getSecondaryColumnName(),
                            stat.getStatisticsType().toInt(),
                            false,
                            -1,
                            -1,
                            false,
                            -1,
                            -1,
                            value.toInt()));
            }
        }

    }

    /**
     * Moves to the next statistics entry; closes the iterator when none is
     * left.
     *
     * @return true if an entry is available
     */
    public boolean next() {
        // The iterator is created lazily, so every row added before the first next is seen and
        // later adds are refused.
        if (itStat == null) {
            itStat = statList.iterator();
        }

        if (itStat.hasNext()) {
            stat = itStat.next();
            return true;
        } else {
            // Closing at the end empties the list and resets itStat, so a second pass finds
            // nothing and the add methods accept rows again. stat still holds the last row.
            close();
            return false;
        }
    }

    /**
     * Current row; null until the first successful next.
     */
    DStatistics stat;

    /**
     * Close the iterator
     */
    public void close() {
        // Clears the rows as well as the cursor, so the data cannot be replayed after close.
        itStat = null;
        statList.clear();
    }

    /**
     * Method getCatalogName
     *
     * @return the connector ID
     * @deprecated
     */
    @Deprecated
    public String getCatalogName() {
        return stat.connectorId;
    }

    public String getConnectorId() {
        return stat.connectorId;
    }

    /**
     * Method getColumnName
     *
     * @return String
     */
    public String getColumnName() {
        return stat.columnName;
    }

    /**
     * Method getSchemaName
     *
     * @return String
     */
    public String getSchemaName() {
        return stat.schemaName;
    }

    /**
     * Method getSecondaryColumnName.
     *
     * @return String
     */
    public String getSecondaryColumnName() {
        return stat.secondaryColumnName;
    }

    /**
     * Method getSourceTime
     *
     * @return long
     */
    public long getSourceTime() {
        // An undefined source side reports -1 whatever sourceTime holds.
        if (stat.isSourceDefined) {
            return stat.sourceTime;
        } else {
            return -1;
        }
    }

    /**
     * Method getSourceValue
     *
     * @return Long
     */
    public Long getSourceValue() {
        // Returns null for an undefined side instead of the stored -1, so callers can tell a
        // missing value from a real one; a defined value is auto-boxed.
        if (stat.isSourceDefined) {
            return stat.sourceValue;
        } else {
            return null;
        }
    }

    /**
     * Method getStatisticsType
     *
     * @return int
     */
    public int getStatisticsType() {
        return stat.type;
    }

    /**
     * Method getTableName
     *
     * @return String
     */
    public String getTableName() {
        return stat.tableName;
    }

    /**
     * Method getUserTime
     *
     * @return long
     */
    public long getUserTime() {
        // Same rule as getSourceTime, applied to the user side.
        if (stat.isUserDefined) {
            return stat.userTime;
        } else {
            return -1;
        }
    }

    /**
     * Method getUserValue
     *
     * @return Long
     */
    public Long getUserValue() {
        // Same rule as getSourceValue, applied to the user side.
        if (stat.isUserDefined) {
            return stat.userValue;
        } else {
            return null;
        }
    }

    /**
     * Method getUsagePolicyType
     *
     * @return int
     */
    public int getUsagePolicyType() {
        return stat.usagePolicyType;
    }

    /**
     * Always -1, since rows carry no version number.
     */
    public long getConnectorStatisticsVersionNumber() {
        return -1;
    }

}
