/*
 * Holds one table's metadata: its ID, ordered column IDs, keys, foreign keys, description,
 * repository status, table type and restricted-access flag, all set after construction except the
 * ID. The table name, schema name and source catalog and schema names are read from the table ID
 * on each call. Keys and foreign keys are found by name with a linear scan that returns the first
 * match or null. The columnIDs, keys and foreignKeys fields stay null until their setters run;
 * getColumnNames needs the column IDs set, and toString needs all three set.
 */
package com.torvevia.datafederator.server.metadata.database.cache;

import com.torvevia.datafederator.server.metadata.ColumnID;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.RepositoryStatus;
import com.torvevia.datafederator.server.metadata.TableID;
import com.torvevia.datafederator.server.metadata.TableMetaData;
import com.torvevia.datafederator.server.metadata.TableType;

import java.util.List;

/**
 * This class contains metadata information about a table.
 */
public class CachedTableMetaData implements TableMetaData
{
    /** ID of the table. */
    private TableID tableID;

    /** columns of the table. */
    private ColumnID[] columnIDs;

    /** keys. */
    private CachedKeyMetaData[] keys;

    /** foreign keys. */
    private CachedForeignKeyMetaData[] foreignKeys;

    /** description. */
    private String description;

    /** Repository status. */
    private RepositoryStatus repositoryStatus;

    /** Table type. */
    private TableType tableType;

    /** Restricted access (yes/no). */
    private boolean hasRestrictedAccess;

    /**
     * Constructor.
     * 
     * @param tableID tableID
     */
    public CachedTableMetaData(TableID tableID)
    {
        super();
        this.tableID = tableID;
    }

    @Override
    public CachedKeyMetaData getKey(String a_keyName)
    {
        // Until setKeys runs there are no keys, so any lookup returns null instead of failing.
        if (keys == null)
        {
            return null;
        }

        for (int i = 0; i < keys.length; i++)
        {
            // Matching is exact and case-sensitive through String.equals. With duplicate names the
            // earlier array entry wins, and a null argument finds nothing.
            if (keys[i].getName().equals(a_keyName))
            {
                return keys[i];
            }
        }

        return null;
    }

    @Override
    public CachedForeignKeyMetaData getForeignKey(String a_keyName)
    {
        if (foreignKeys == null)
        {
            return null;
        }

        for (int i = 0; i < foreignKeys.length; i++)
        {
            if (foreignKeys[i].getName().equals(a_keyName))
            {
                return foreignKeys[i];
            }
        }

        return null;
    }

    public TableID getTableID()
    {
        return tableID;
    }

    @Override
    public String[] getColumnNames() throws MetaDataException
    {
        // Gives one name per ID, in the order of columnIDs; for example, the IDs for ID and NAME
        // give {ID, NAME}.
        String[] columnNames = new String[columnIDs.length];
        for (int i = 0; i < columnIDs.length; i++)
        {
            columnNames[i] = columnIDs[i].getName();
        }
        return columnNames;
    }

    /**
     * Returns the stored array itself rather than a copy, so writes into it change this table.
     */
    public ColumnID[] getColumnIDs() throws MetaDataException
    {
        return columnIDs;
    }

    /**
     * Stores the caller's array as it is, unlike setKeys and setForeignKeys, which copy their
     * lists.
     */
    public void setColumnIDs(ColumnID[] columnIDs)
    {
        this.columnIDs = columnIDs;
    }

    @Override
    public CachedKeyMetaData[] getKeys()
    {
        return keys;
    }

    public void setTableID(TableID tableID)
    {
        this.tableID = tableID;
    }

    @Override
    public String getSourceCatalogName()
    {
        // The source names come from the schema part of the table ID, so that part must be
        // non-null.
        return tableID.getSchemaID().getSourceCatalogName();
    }

    @Override
    public String getSourceSchemaName()
    {
        return tableID.getSchemaID().getSourceSchemaName();
    }

    public void setForeignKeys(List<CachedForeignKeyMetaData> keyList)
    {
        // Rebuilds the array from the list on each call, replacing any earlier foreign keys. An
        // empty list leaves an empty array, which getForeignKey then scans and returns null.
        foreignKeys = new CachedForeignKeyMetaData[keyList.size()];
        for (int i = 0; i < foreignKeys.length; i++)
        {
            foreignKeys[i] = keyList.get(i);
        }
    }

    public void setKeys(List<CachedKeyMetaData> keyList)
    {
        keys = new CachedKeyMetaData[keyList.size()];
        for (int i = 0; i < keys.length; i++)
        {
            keys[i] = keyList.get(i);
        }
    }

    @Override
    public CachedForeignKeyMetaData[] getForeignKeys()
    {
        return foreignKeys;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    public void setDescription(String a_description)
    {
        description = a_description;
    }

    @Override
    public String getName()
    {
        return tableID.getName();
    }

    @Override
    public String getSchemaName()
    {
        return tableID.getSchemaName();
    }

    /**
     * Sets the repository status.
     * 
     * @param a_status the repository status
     */
    public void setRepositoryStatus(RepositoryStatus a_status)
    {
        repositoryStatus = a_status;
    }

    @Override
    public RepositoryStatus getRepositoryStatus()
    {
        return repositoryStatus;
    }

    @Override
    public TableType getTableType()
    {
        return tableType;
    }

    @Override
    public boolean hasRestrictedAccess() throws MetaDataException
    {
        return hasRestrictedAccess;
    }

    /**
     * Sets the restricted access (yes/no).
     * 
     * @param a_bol restricted access
     */
    public void setHasRestrictedAccess(boolean a_bol)
    {
        hasRestrictedAccess = a_bol;
    }

    public void setTableType(TableType a_type)
    {
        tableType = a_type;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Prints the table name with its column names comma-separated in brackets, then one line
        // for each key and each foreign key using their own toString. Every line ends with the
        // platform line separator. This needs at least one column ID, and the keys and foreign
        // keys must be set.
        StringBuilder result = new StringBuilder();
        result.append(getName());
        result.append("[");

        for (int i = 0; i < columnIDs.length - 1; i++)
        {
            result.append(columnIDs[i].getName());
            result.append(",");
        }

        // The last column is appended outside the loop so that no trailing comma appears; for
        // example, columns A and B give T[A,B].
        result.append(columnIDs[columnIDs.length - 1].getName());
        result.append("]");
        result.append(System.getProperty("line.separator"));

        for (int i = 0; i < keys.length; i++)
        {
            result.append(keys[i]);
            result.append(System.getProperty("line.separator"));
        }

        for (int i = 0; i < foreignKeys.length; i++)
        {
            result.append(foreignKeys[i]);
            result.append(System.getProperty("line.separator"));
        }

        return result.toString();
    }

}
