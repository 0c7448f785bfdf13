/*
 * Holds one cached statistic with two independent sides: a value supplied by a user and a value
 * read from the connector's source, each with its own timestamp and availability flag. It also
 * holds a usage policy and a version number. Setters fill one side and mark it available, and the
 * reset methods put it back to -1 and unavailable. getValue and getTime apply the same policy
 * rules to pick a side, so the reported value and time always come from the same side. Identity
 * fields are read through the StatisticID held in id.
 */
package com.torvevia.datafederator.server.metadata.statistic;

import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.StatisticsType;
import com.torvevia.datafederator.server.metadata.StatisticsUsagePolicyType;

/**
 * This class is the data object stored in the cache master for caching of
 * statistics values.
 */
public class CachedStatisticsValueHolder {
    /**
     * Identity of the statistic, which every name and type getter dereferences. With the protected
     * constructor it must be set through setStatisticsIds before those getters are called.
     */
    private StatisticID id;

    // user values
    private boolean isUserValueAvailable;

    private long userValue;

    private long userTime;

    // source values
    private boolean isSourceValueAvailable;

    private long sourceValue;

    private long sourceTime;

    private StatisticsUsagePolicyType policy = StatisticsUsagePolicyType.DEFAULT;

    private boolean isUsagePolicyAvailable;

    /**
     * Holds -1 after construction and after any reset; otherwise it holds whatever
     * setVersionNumber last stored.
     */
    private long versionNumber;

    public CachedStatisticsValueHolder(StatisticID id) {
        isUsagePolicyAvailable = false;
        isUserValueAvailable = false;
        isSourceValueAvailable = false;
        this.id = id;

        // reset runs last, so a new holder starts with both sides at -1 and unavailable, the
        // DEFAULT policy not marked as set, and version -1.
        reset();
    }

    /**
     * Leaves id null; callers fill it later with setStatisticsIds.
     */
    protected CachedStatisticsValueHolder() {
        isUsagePolicyAvailable = false;
        isUserValueAvailable = false;
        isSourceValueAvailable = false;

        reset();
    }

    public boolean isUserValueAvailable() {
        return isUserValueAvailable;
    }

    public long getUserValue() {
        return userValue;
    }

    public long getUserTime() {
        return userTime;
    }

    public boolean isSourceValueAvailable() {
        return isSourceValueAvailable;
    }

    public long getSourceValue() {
        return sourceValue;
    }

    public long getSourceTime() {
        return sourceTime;
    }

    public boolean isValueAvailable() {
        return isSourceValueAvailable || isUserValueAvailable;
    }

    /*
     * Priority rules: if both are available then USER policy = use USER value
     * CONNECTOR policy = use CONNECTOR value no policy or DEFAULT policy =>
     * take last modified otherwise
     */
    public long getValue() {
        // Example: with both sides set, DEFAULT policy, userTime 100 and sourceTime 200, the
        // source value is returned. Equal times return the user value because the comparison is
        // strict. Any policy other than USER or CONNECTOR takes the newer side.
        if (isUserValueAvailable && isSourceValueAvailable) {
            if (policy == StatisticsUsagePolicyType.USER) {
                return userValue;
            } else if (policy == StatisticsUsagePolicyType.CONNECTOR) {
                return sourceValue;
            } else {
                if (sourceTime > userTime) {
                    return sourceValue;
                } else {
                    return userValue;
                }
            }
        } else {
            // With only one side available, that side wins whatever the policy is.
            if (isUserValueAvailable) {
                return userValue;
            }
            if (isSourceValueAvailable) {
                return sourceValue;
            }
        }

        // -1 means neither side is available; isValueAvailable tells this apart from a stored
        // value of -1.
        return -1;
    }

    public long getTime() {
        // Must mirror getValue branch for branch, so the reported time belongs to the reported
        // value.
        if (isUserValueAvailable && isSourceValueAvailable) {
            if (policy == StatisticsUsagePolicyType.USER) {
                return userTime;
            } else if (policy == StatisticsUsagePolicyType.CONNECTOR) {
                return sourceTime;
            } else {
                if (sourceTime > userTime) {
                    return sourceTime;
                } else {
                    return userTime;
                }
            }
        } else {
            if (isUserValueAvailable) {
                return userTime;
            }
            if (isSourceValueAvailable) {
                return sourceTime;
            }
        }

        return -1;
    }

    /**
     * Overwrites unconditionally; the new time is not compared with the previous user time.
     */
    public void setUserStatistics(long value, long time) {
        this.userValue = value;
        this.userTime = time;

        isUserValueAvailable = true;
    }

    /**
     * -1 is the same sentinel getValue and getTime return when nothing is available.
     */
    public void resetUserStatistics() {
        this.userValue = -1;
        this.userTime = -1;

        isUserValueAvailable = false;
    }

    public void setSourceStatistics(long value, long time) {
        this.sourceValue = value;
        this.sourceTime = time;

        isSourceValueAvailable = true;
    }

    public void resetSourceStatistics() {
        this.sourceValue = -1;
        this.sourceTime = -1;

        isSourceValueAvailable = false;
    }

    /**
     * Marks the policy as explicitly set even when DEFAULT is passed. isPolicyAvailable reports
     * this separately from the policy value itself.
     */
    public void setPolicy(StatisticsUsagePolicyType policy) {
        this.policy = policy;

        isUsagePolicyAvailable = true;
    }

    public boolean isPolicyAvailable() {
        return isUsagePolicyAvailable;
    }

    public StatisticsUsagePolicyType getPolicy() {
        return policy;
    }

    /**
     * Builds the identity through the factory; if the factory throws MetaDataException, the
     * previous id stays in place.
     */
    protected void setStatisticsIds(String connectorId, String schemaName,
            String tableName, String columnName, String secondaryColumnName,
            StatisticsType statisticsType) throws MetaDataException {
        this.id = StatisticIDFactory.createStatisticID(connectorId, schemaName,
                tableName, columnName, secondaryColumnName, statisticsType);
    }

    /**
     * Clears everything except id, so the holder keeps its identity but reports no value.
     */
    public void reset() {
        this.policy = StatisticsUsagePolicyType.DEFAULT;
        this.isUsagePolicyAvailable = false;

        resetUserStatistics();
        resetSourceStatistics();
        versionNumber = -1;
    }

    protected String getConnectorID() {
        return this.id.getConnectorID();
    }

    public String getSchemaName() {
        return this.id.getSchemaName();
    }

    public String getTableName() {
        return this.id.getTableName();
    }

    public String getColumnName() {
        return this.id.getColumnName();
    }

    public String getSecondaryColumnName() {
        return this.id.getSecondaryColumnName();
    }

    public StatisticsType getStatisticsType() {
        return this.id.getStatisticsType();
    }

    /**
     * Version number of this cache entry; -1 after a reset.
     *
     * @return the version number
     */
    protected long getVersionNumber() {
        return this.versionNumber;
    }

    protected void setVersionNumber(long versionNumber) {
        this.versionNumber = versionNumber;
    }

    protected StatisticID getStatisticID() {
        return this.id;
    }
}
