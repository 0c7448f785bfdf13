/*
 * Holds one statistic for a connector, catalog, schema, table, column and secondary column. It
 * keeps a user value and a source value side by side, each with its own time and availability
 * flag, together with a usage policy.
 */
package com.torvevia.datafederator.server.metadata;

/**
 * Objects that holds a statistics value.
 * 
 */
public interface StatisticsValueHolder {

    public String getConnectorId();

    public String getCatalogName();

    public String getSchemaName();

    public String getTableName();

    public String getColumnName();

    public String getSecondaryColumnName();

    public StatisticsType getStatisticsType();

    public boolean isUserValueAvailable();

    public long getUserValue();

    public long getUserTime();

    public boolean isSourceValueAvailable();
    
    public long getSourceValue();

    public long getSourceTime();

    /**
     * The combined value and time have no setter in this interface, unlike the user and source
     * parts.
     */
    public boolean isValueAvailable();

    public long getValue();

    public long getTime();

    public void setUserStatistics(long value, long time);

    public void resetUserStatistics();

    public void setSourceStatistics(long value, long time);

    public void resetSourceStatistics();

    public void setPolicy(StatisticsUsagePolicyType policy);
    
    public boolean isPolicyAvailable();

    public StatisticsUsagePolicyType getPolicy();
}
