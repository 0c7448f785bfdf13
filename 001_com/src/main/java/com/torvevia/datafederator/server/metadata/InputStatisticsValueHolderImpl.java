/*
 * Holds one statistic value and where it applies, set field by field through plain setters and
 * read back through InputStatisticsValueHolder. No setter checks or converts its argument, so a
 * field that is never set reads as null, and time as 0.
 */
package com.torvevia.datafederator.server.metadata;

/**
 * A statistic value given by a statistics command: where it applies (catalog, schema, table,
 * column, secondary column), its type, its value and its time.
 */
public class InputStatisticsValueHolderImpl implements InputStatisticsValueHolder
{
    private String catalogName;

    private String schemaName;

    private String tableName;

    private String columnName;

    /**
     * Stays null unless setSecondaryColumnName is called, as do the other name fields without
     * their setters.
     */
    private String secondaryColumnName;

    /**
     * Kept as the text it was given; nothing here parses it or checks it against the statistics
     * type.
     */
    private String value;

    /**
     * Zero until setTime is called; this class does not fix its unit.
     */
    private long time;

    private StatisticsType statisticsType;

    public String getCatalogName()
    {
        return catalogName;
    }

    public void setCatalogName(String catalogName)
    {
        this.catalogName = catalogName;
    }

    public String getSchemaName()
    {
        return schemaName;
    }

    public void setSchemaName(String schemaName)
    {
        this.schemaName = schemaName;
    }

    public String getTableName()
    {
        return tableName;
    }

    public void setTableName(String tableName)
    {
        this.tableName = tableName;
    }

    public String getColumnName()
    {
        return columnName;
    }

    public void setColumnName(String columnName)
    {
        this.columnName = columnName;
    }

    public String getSecondaryColumnName()
    {
        return secondaryColumnName;
    }

    public void setSecondaryColumnName(String secondaryColumnName)
    {
        this.secondaryColumnName = secondaryColumnName;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public long getTime()
    {
        return time;
    }

    public void setTime(long time)
    {
        this.time = time;
    }

    public StatisticsType getStatisticsType()
    {
        return statisticsType;
    }

    /**
     * Stored as given, null included; getStatisticsType returns null until this is called.
     */
    public void setStatisticsType(StatisticsType type)
    {
        this.statisticsType = type;
    }
}
