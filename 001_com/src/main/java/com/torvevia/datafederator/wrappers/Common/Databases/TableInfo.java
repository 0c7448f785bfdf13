/*
 * Pairs a source table's catalog, schema, name and type with the name the wrapper exposes for it.
 * No method here changes the fields after construction. Equality, hash code and string form all
 * use only the wrapper table name. As a result, two instances that point at different source
 * tables but share a wrapper name count as equal, for example in a set or as map keys.
 */
package com.torvevia.datafederator.wrappers.Common.Databases;

public class TableInfo
{
    private String sourceCatalog = null;
    private String sourceSchema = null;
    private String sourceTable = null;
    private String sourceTableType = null;
    /**
     * Must be non-null: equals, hashCode and toString all dereference or return it directly.
     */
    private String wrapperTableName = null;

    public TableInfo(String sourceCatalog, String sourceSchema, String sourceTable,
                     String sourceTableType, String wrapperTableName)
    {
        this.sourceCatalog = sourceCatalog;
        this.sourceSchema = sourceSchema;
        this.sourceTable = sourceTable;
        this.sourceTableType = sourceTableType;
        this.wrapperTableName = wrapperTableName;
    }

    public String getSourceCatalog()
    {
        return sourceCatalog;
    }

    public String getSourceSchema()
    {
        return sourceSchema;
    }

    public String getSourceTable()
    {
        return sourceTable;
    }

    public String getSourceTableType()
    {
        return sourceTableType;
    }

    public String getWrapperTableName()
    {
        return wrapperTableName;
    }

    @Override
    public boolean equals(Object obj)
    {
        // instanceof is false for null, so equals(null) returns false without touching the field.
        if (obj instanceof TableInfo)
            return this.wrapperTableName.equals(((TableInfo)obj).wrapperTableName);
        else
            return false;
    }

    @Override
    public int hashCode()
    {
        // Matches equals, because both rely on wrapperTableName alone.
        return wrapperTableName.hashCode();
    }

    @Override
    public String toString()
    {
        return wrapperTableName;
    }
}
