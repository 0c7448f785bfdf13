/*
 * Reads one table's metadata from a source wrapper's connection metadata and turns it into cached
 * metadata objects. loadTable is the main path: it checks that the table exists, loads its columns
 * through loadColumns, puts each column into the shared MetaDataCache, and then attaches the keys
 * from loadKeys and the foreign keys from loadForeignKeys. Each loader opens a wrapper cursor,
 * walks it with next(), builds one cached object per row and closes the cursor in a finally block.
 * WrapperException and LeSelectException are rethrown as MetaDataException, and wrapper errors
 * carry the session's wrapper reference.
 */
package com.torvevia.datafederator.server.metadata.database;

import com.torvevia.datafederator.server.core.WrapperSession;
import com.torvevia.datafederator.server.engine.executor.connector.SourceMetadataConverter;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.ColumnID;
import com.torvevia.datafederator.server.metadata.InputStatus;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.MetaDataIDFactory;
import com.torvevia.datafederator.server.metadata.SchemaID;
import com.torvevia.datafederator.server.metadata.TableID;
import com.torvevia.datafederator.server.metadata.TableType;
import com.torvevia.datafederator.server.metadata.database.cache.CachedColumnMetaData;
import com.torvevia.datafederator.server.metadata.database.cache.CachedForeignKeyMetaData;
import com.torvevia.datafederator.server.metadata.database.cache.CachedKeyMetaData;
import com.torvevia.datafederator.server.metadata.database.cache.CachedTableMetaData;
import com.torvevia.datafederator.server.metadata.database.cache.MetaDataCache;
import com.torvevia.datafederator.spi.wrapper.ColumnsMetaData;
import com.torvevia.datafederator.spi.wrapper.ForeignKeys;
import com.torvevia.datafederator.spi.wrapper.Keys;
import com.torvevia.datafederator.spi.wrapper.WrapperException;

import java.util.ArrayList;
import java.util.List;

/**
 * Load metadata from sources
 */
public class SourceMetadataLoader
{
    /**
     * Shared cache that loadTable fills with every column it loads; this class puts only columns
     * into it, while keys and foreign keys stay on the returned table object.
     */
    private MetaDataCache cache;

    /**
     * ctor
     * @param cache cache
     */
    public SourceMetadataLoader(MetaDataCache cache)
    {
        this.cache = cache;
    }

    /**
     * Get collection of table/column metadata
     * 
     * @param wrapperSession wrapper session
     * @param tableID table id
     * @return table metadata or null if unable to get metadata
     * @throws MetaDataException
     */
    public CachedTableMetaData loadTable(WrapperSession wrapperSession, TableID tableID) throws MetaDataException
    {
        // test table presence. return null if not found.
        boolean exist = false;
        // Existence is asked of the wrapper using the source catalog name and source schema name
        // from the table's schema ID, plus the table name.
        try
        {
            exist = wrapperSession.getConnection().getMetaData().containsTable(
                                                                               tableID.getSchemaID().getSourceCatalogName(),
                                                                               tableID.getSchemaID().getSourceSchemaName(),
                                                                               tableID.getName());
        }
        catch (WrapperException we)
        {
            // Wrapper failures are reported together with this session's wrapper reference;
            // LeSelect failures are reported without one.
            throw MetaDataException.reportedWrapperException(wrapperSession.getWrapperReference(), we);
        }
        catch (LeSelectException e)
        {
            throw MetaDataException.reportedLeSelectException(e);
        }

        if (!exist)
        {
            // A missing table is not an error; the caller receives null and nothing is cached.
            return null;
        }
        CachedTableMetaData table = null;

        List<CachedColumnMetaData> columns = loadColumns(wrapperSession, tableID);

        // A table for which the wrapper returns no columns is treated like a missing one and also
        // yields null, before any column reaches the cache.
        if (columns.isEmpty())
        {
            return null;
        }

        try
        {
            table = new CachedTableMetaData(tableID);

            // regroup columnIDs
            boolean accessRestriction = false;
            // The column IDs keep the wrapper's row order, the same order in which loadColumns
            // numbered the ordinals from 1.
            ColumnID[] columnIDs = new ColumnID[columns.size()];
            for (int i = 0; i < columns.size(); i++)
            {
                // Columns go into the shared cache here, before the keys and foreign keys are
                // read.
                cache.addColumn(columns.get(i));
                columnIDs[i] = columns.get(i).getColumnID();
                // restricted access test
                if (columns.get(i).getInputStatus() == InputStatus.MANDATORY)
                {
                    accessRestriction = true;
                }
            }
            table.setColumnIDs(columnIDs);
            table.setHasRestrictedAccess(accessRestriction);
            // Tables built here are always typed TABLE; the wrapper's own table type is not
            // consulted.
            table.setTableType(TableType.TABLE);

            // load table keys
            List<CachedKeyMetaData> keys = loadKeys(wrapperSession, table);
            table.setKeys(keys);

            // load foreign keys
            List<CachedForeignKeyMetaData> foreignKeys = loadForeignKeys(wrapperSession, table);
            table.setForeignKeys(foreignKeys);
        }
        catch (LeSelectException e)
        {
            throw MetaDataException.reportedLeSelectException(e);
        }

        return table;
    }

    /**
     * Load table keys
     * 
     * @param wrapperSession wrapper session
     * @param table table metadata
     * @return keys list read from wrapper. can be empty but not null.
     * @throws MetaDataException
     */
    public List<CachedKeyMetaData> loadKeys(WrapperSession wrapperSession, CachedTableMetaData table) throws MetaDataException
    {
        // Declared outside the try so that the finally block can close the cursor whether the loop
        // finishes or throws.
        Keys keys = null;
        try
        {
            List<CachedKeyMetaData> keyList = new ArrayList<CachedKeyMetaData>();
            // The keys are looked up with the table's source catalog name, source schema name and
            // table name.
            keys = wrapperSession.getConnection().getMetaData().getKeys(table.getSourceCatalogName(),
                                                                        table.getSourceSchemaName(),
                                                                        table.getName());
            // keys can be null if the wrapper does not support this
            // information
            if (keys == null)
            {
                return keyList;
            }
            // Each cursor row is one key; it is added to the list first and its attributes are set
            // on the same object afterwards.
            while (keys.next())
            {
                // build key metadata
                CachedKeyMetaData key = new CachedKeyMetaData(table, keys.getName());
                keyList.add(key);

                key.setPrimary(keys.isPrimary());

                // add column reference to primary/unique key
                List<ColumnID> columns = new ArrayList<ColumnID>(keys.getColumnCount());
                // Key column positions run from 1 to getColumnCount() inclusive; a two-column key
                // reads positions 1 and 2 and yields two ColumnIDs in that order, all bound to
                // this table's ID.
                for (int i = 1; i <= keys.getColumnCount(); i++)
                {
                    // add to key
                    columns.add(new ColumnID(table.getTableID(), keys.getColumnName(i)));

                }
                key.setColumnIDs(columns);
            }

            return keyList;
        }
        catch (WrapperException e)
        {
            throw MetaDataException.reportedWrapperException(wrapperSession.getWrapperReference(), e);
        }
        catch (LeSelectException e)
        {
            throw MetaDataException.reportedLeSelectException(e);
        }
        finally
        {
            // The cursor is closed on every exit, thrown exceptions included; on the early null
            // return there is nothing to close.
            if (keys != null)
            {
                keys.close();
            }
        }
    }

    /**
     * Load table foreign keys
     * 
     * @param wrapperSession wrapper session
     * @param table table metadata
     * @return foreign keys list read from wrapper. can be empty but not null.
     * @throws MetaDataException
     */
    public List<CachedForeignKeyMetaData> loadForeignKeys(WrapperSession wrapperSession,
                                                          CachedTableMetaData table) throws MetaDataException
    {
        ForeignKeys keys = null;
        // Created before the try so that an empty list, never null, can be returned when the
        // wrapper gives no foreign key information.
        List<CachedForeignKeyMetaData> keyList = new ArrayList<CachedForeignKeyMetaData>();

        try
        {
            keys = wrapperSession.getConnection().getMetaData().getForeignKeys(table.getSourceCatalogName(),
                                                                               table.getSourceSchemaName(),
                                                                               table.getName());
            // keys can be null if the wrapper does not support this
            // information
            if (keys == null)
            {
                return keyList;
            }
            while (keys.next())
            {
                // build key metadata
                CachedForeignKeyMetaData key = new CachedForeignKeyMetaData(table, keys.getForeignKeyName());
                keyList.add(key);

                key.setReferenceKeyName(keys.getReferencedKeyName());
                // The referenced table may sit in a different catalog or schema, so its SchemaID
                // is built from the referenced catalog and schema names through
                // Catalog.createSchemaName and the session.
                SchemaID referencedSchemaID = MetaDataIDFactory.createSchemaID(wrapperSession,
                                                                               Catalog.createSchemaName(keys.getReferencedKeyCatalogName(),
                                                                                                        keys.getReferencedKeySchemaName()));
                TableID referencedTableID = new TableID<>(referencedSchemaID, keys.getReferencedKeyTableName());
                key.setReferenceTableID(referencedTableID);

                // add column reference to unique key
                List<ColumnID> columns = new ArrayList<ColumnID>(keys.getColumnCount());
                List<ColumnID> referencedColumns = new ArrayList<ColumnID>(keys.getColumnCount());

                // Foreign and referenced columns are paired by position: at i = 1 the first
                // foreign column refers to the first referenced column, so both lists always have
                // the same length.
                for (int i = 1; i <= keys.getColumnCount(); i++)
                {
                    // add to foreign key
                    ColumnID columnID = new ColumnID(table.getTableID(), keys.getForeignKeyColumnName(i));
                    columns.add(columnID);
                    // add to referenced key
                    ColumnID referencedColumnID = new ColumnID(referencedTableID, keys.getReferencedKeyColumnName(i));
                    referencedColumns.add(referencedColumnID);
                }
                key.setColumnIDs(columns);
                key.setReferencedColumnIDs(referencedColumns);

            }

            return keyList;
        }
        catch (WrapperException e)
        {
            throw MetaDataException.reportedWrapperException(wrapperSession.getWrapperReference(), e);
        }
        catch (LeSelectException e)
        {
            throw MetaDataException.reportedLeSelectException(e);
        }
        finally
        {
            if (keys != null)
            {
                keys.close();
            }
        }
    }

    /**
     * Load table columns metadata from wrapper
     * 
     * @param wrapperSession wrapper session
     * @param tableID table id
     * @return column cached metadata list
     * @throws MetaDataException
     */
    public List<CachedColumnMetaData> loadColumns(WrapperSession wrapperSession,
                                                  TableID tableID) throws MetaDataException
    {
        ColumnsMetaData columns = null;
        ArrayList<CachedColumnMetaData> columnList = new ArrayList<CachedColumnMetaData>();
        try
        {
            columns = wrapperSession.getConnection().getMetaData().getColumnsMetaData(tableID.getSchemaID().getSourceCatalogName(),
                                                                                      tableID.getSchemaID().getSourceSchemaName(),
                                                                                      tableID.getName());

            // Ordinals are 1-based and follow the wrapper's row order: the first row gets 1, the
            // second gets 2, and so on.
            int ordinal = 1;
            while (columns.next())
            {
                ColumnID columnID = new ColumnID<>(tableID, columns.getColumnName());
                CachedColumnMetaData column = new CachedColumnMetaData(columnID);
                // build attributes
                column.setDataType(SourceMetadataConverter.convertColumnDataType(columns.getColumnType()));
                column.setDescription(columns.getColumnDescription());
                column.setInputStatus(SourceMetadataConverter.convertInputStatus(columns.getInputStatus()));
                column.setNullable(columns.getIsNullable());
                column.setOrdinal(ordinal);
                // Scale and size are converted with the raw column type passed in alongside them,
                // so their converted values can depend on that type.
                column.setScale(SourceMetadataConverter.convertColumnScale(columns.getColumnType(),
                                                                           columns.getColumnScale()));
                column.setSize(SourceMetadataConverter.convertColumnSize(columns.getColumnType(),
                                                                         columns.getColumnSize()));
                // add to columns list
                columnList.add(column);
                ordinal++;
            }

            // An empty list means the wrapper reported no columns; loadTable turns that into a
            // null table.
            return columnList;
        }
        catch (WrapperException e)
        {
            throw MetaDataException.reportedWrapperException(wrapperSession.getWrapperReference(), e);
        }
        catch (LeSelectException e)
        {
            throw MetaDataException.reportedLeSelectException(e);
        }
        finally
        {
            if (columns != null)
            {
                columns.close();
            }
        }
    }

    /**
     * Load column metadata from wrapper
     * 
     * @param wrapperSession wrapper session
     * @param columnID the column id
     * @return column cached metadata
     * @throws MetaDataException
     */
    public CachedColumnMetaData loadColumn(WrapperSession wrapperSession,
                                           ColumnID columnID) throws MetaDataException
    {
        ColumnsMetaData columns = null;
        CachedColumnMetaData column = null;

        try
        {
            // The table's whole column list is fetched and scanned, because this call has no
            // filter for a single column.
            columns = wrapperSession.getConnection().getMetaData().getColumnsMetaData(columnID.getSchemaID().getSourceCatalogName(),
                                                                                      columnID.getSchemaID().getSourceSchemaName(),
                                                                                      columnID.getTableName());

            // Counting starts at 0 and is incremented before the name test, so the ordinals agree
            // with loadColumns: a match on the third row gives ordinal 3.
            int ordinal = 0;
            while (columns.next())
            {
                ordinal++;
                // found it
                if (columnID.getName().equals(columns.getColumnName()))
                {
                    column = new CachedColumnMetaData(columnID);
                    // build attributes
                    column.setDataType(SourceMetadataConverter.convertColumnDataType(columns.getColumnType()));
                    column.setDescription(columns.getColumnDescription());
                    column.setInputStatus(SourceMetadataConverter.convertInputStatus(columns.getInputStatus()));
                    column.setNullable(columns.getIsNullable());
                    column.setOrdinal(ordinal);
                    column.setScale(SourceMetadataConverter.convertColumnScale(columns.getColumnType(),
                                                                               columns.getColumnScale()));
                    column.setSize(SourceMetadataConverter.convertColumnSize(columns.getColumnType(),
                                                                             columns.getColumnSize()));
                    break;
                }
            }

            // Null when no row carries the requested column name.
            return column;
        }
        catch (WrapperException e)
        {
            throw MetaDataException.reportedWrapperException(wrapperSession.getWrapperReference(), e);
        }
        catch (LeSelectException e)
        {
            throw MetaDataException.reportedLeSelectException(e);
        }
        finally
        {
            if (columns != null)
            {
                columns.close();
            }

        }
    }

}
