/*
 * Holds one foreign key's metadata: its name, the owning table, the ordered local and referenced
 * column IDs, and the referenced table's ID and key name. The owning table and the name are fixed
 * at construction, and setters fill in the rest later. The list setters copy their lists into
 * arrays, while the getters return those arrays themselves. Reference table and schema names are
 * read from the stored reference table ID, so setReferenceTableID must run before those getters
 * are called.
 */
package com.torvevia.datafederator.server.metadata.database.cache;

import com.torvevia.datafederator.server.metadata.ColumnID;
import com.torvevia.datafederator.server.metadata.ForeignKeyMetaData;
import com.torvevia.datafederator.server.metadata.TableID;

import java.util.List;

/**
 * This class contains metadata information about a foreign key.
 */
public class CachedForeignKeyMetaData implements ForeignKeyMetaData
{
    /** key name. */
    private String name;

    /** column IDs. **/
    private ColumnID[] columnIDs;

    /** referenced column IDs. **/
    private ColumnID[] referencedColumnIDs;

    /** table that uses the foreign key. */
    private CachedTableMetaData table;

    /** reference table ID. */
    private TableID referenceTableID;

    /** reference key name. */
    private String referenceKeyName;

    public CachedForeignKeyMetaData(CachedTableMetaData a_table, String a_name)
    {
        table = a_table;

        name = a_name;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public ColumnID[] getColumnIDs()
    {

        return columnIDs;
    }

    @Override
    public CachedTableMetaData getTable()
    {
        return table;
    }

    @Override
    public String getReferenceTableName()
    {
        return referenceTableID.getName();
    }

    @Override
    public String getReferenceSchemaName()
    {
        return referenceTableID.getSchemaName();
    }

    /**
     * Package-private, and returns the whole reference table ID, which toString uses to get the
     * table name.
     */
    TableID getReferenceTableID()
    {
        return referenceTableID;
    }

    @Override
    public String getReferenceKeyName()
    {
        return referenceKeyName;
    }

    /**
     * Sets the List of column IDs.
     * 
     * @param a_columnIDs the column IDs
     */
    public void setColumnIDs(List<ColumnID> a_columnIDs)
    {
        // Copies the list into a new array of the same size and order, so later changes to the
        // list do not reach this key. An empty list gives an empty array.
        columnIDs = new ColumnID[a_columnIDs.size()];

        for (int i = 0; i < columnIDs.length; i++)
        {
            columnIDs[i] = a_columnIDs.get(i);
        }
    }

    @Override
    public ColumnID[] getReferencedColumnIDs()
    {
        return referencedColumnIDs;
    }

    public void setReferenceTableID(TableID a_id)
    {
        referenceTableID = a_id;
    }

    public void setReferenceKeyName(String a_refKeyName)
    {
        referenceKeyName = a_refKeyName;
    }

    /**
     * Sets the List of referenced column IDs.
     * 
     * @param a_columnIDs the referenced column IDs
     */
    public void setReferencedColumnIDs(List<ColumnID> a_columnIDs)
    {
        referencedColumnIDs = new ColumnID[a_columnIDs.size()];

        for (int i = 0; i < referencedColumnIDs.length; i++)
        {
            referencedColumnIDs[i] = a_columnIDs.get(i);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Requires the column IDs to be set and non-empty. The last name is appended after the
        // loop so that no trailing comma appears; for example, IDs A and B give [A,B].
        StringBuilder result = new StringBuilder();
        result.append(getName());
        result.append("[");

        for (int i = 0; i < columnIDs.length - 1; i++)
        {
            result.append(columnIDs[i].getName());
            result.append(",");
        }

        result.append(columnIDs[columnIDs.length - 1].getName());
        result.append("]");

        // Adds a colon, then the reference table name and the reference key name joined by a dot,
        // for example :ORDERS.PK_ORDERS.
        result.append(":" + getReferenceTableID().getName() + "." + getReferenceKeyName());
        result.append("[");

        for (int i = 0; i < columnIDs.length - 1; i++)
        {
            result.append(columnIDs[i].getName());
            result.append(",");
        }

        result.append(columnIDs[columnIDs.length - 1].getName());
        result.append("]");

        return result.toString();
    }

}
