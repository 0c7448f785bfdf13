/*
 * Holds one key of a cached table. The owning table and the name are fixed when the object is
 * built. The primary flag and the column IDs are set later through setters, so a key read before
 * setColumnIDs has null columns.
 */
package com.torvevia.datafederator.server.metadata.database.cache;

import com.torvevia.datafederator.server.metadata.ColumnID;
import com.torvevia.datafederator.server.metadata.KeyMetaData;

import java.util.List;

/**
 * A key (primary or not) of a cached table: its name and its columns.
 */
public class CachedKeyMetaData implements KeyMetaData
{
    private String name;

    private CachedTableMetaData table;

    private boolean primary;

    /**
     * Null until setColumnIDs runs. getColumnIDs returns this same array, not a new one.
     */
    private ColumnID[] columnIDs;

    public CachedKeyMetaData(CachedTableMetaData a_table, String a_name)
    {
        table = a_table;
        name = a_name;
    }

    public String getName()
    {
        return name;
    }

    public CachedTableMetaData getTable()
    {
        return table;
    }

    public boolean isPrimary()
    {
        return primary;
    }

    public void setPrimary(boolean a_primary)
    {
        primary = a_primary;
    }

    public ColumnID[] getColumnIDs()
    {
        return columnIDs;
    }

    public void setColumnIDs(List<ColumnID> a_columnIDs)
    {
        // Copies into a fixed array, like CachedForeignKeyMetaData.
        columnIDs = a_columnIDs.toArray(new ColumnID[a_columnIDs.size()]);
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder(getName());
        // Example: a primary key "PK" on columns A and B prints as "PK(primary)[A,B]". A
        // non-primary key with no columns set yet prints as "PK[]".
        result.append(primary ? "(primary)[" : "[");
        // The null test lets toString work before setColumnIDs has been called.
        for (int i = 0; columnIDs != null && i < columnIDs.length; i++)
        {
            if (i > 0) result.append(",");
            result.append(columnIDs[i].getName());
        }
        return result.append("]").toString();
    }
}
