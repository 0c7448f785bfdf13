package com.torvevia.datafederator.wrappers.SapNWBI;

import com.torvevia.datafederator.spi.wrapper.ColumnsMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.SapNWBIColumn;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Access columns metadata.
 */
public class SapNWBIColumnsMetaData implements ColumnsMetaData {

    /**
     * Set once by the constructor and consumed by next(); the column getters read currentColumn,
     * so they need a prior next() that returned true.
     */
    Iterator<SapNWBIColumn> columns;
    SapNWBIColumn           currentColumn;

    /**
     * Constructor.
     * @param wrConnection the wrapper connection.
     * @param tableName the table to get the metadata for.
     * @throws WrapperException if the columns cannot be listed.
     */
    public SapNWBIColumnsMetaData(SapNWBIWrapperConnection wrConnection, String tableName) throws WrapperException {
        SapNWBIMetadata nwMetadata = wrConnection.getNWMetadata();

        // add the REFERENCE_DATE virtual column in front when appropriate.
        if (nwMetadata.exposeRefDate(tableName)) {
            // The list is built eagerly so that REFDATE_COLUMN comes first, ahead of every source
            // column.
            List<SapNWBIColumn> listCols = new ArrayList<SapNWBIColumn>();
            listCols.add(SapNWBIMetadata.REFDATE_COLUMN);
            // The source iterator is fully drained here, so later calls to next() only walk the
            // in-memory list.
            Iterator<SapNWBIColumn> iter = nwMetadata.listColumns(wrConnection.getJCoDestination(), tableName);
            while (iter.hasNext()) {
                listCols.add(iter.next());
            }
            columns = listCols.iterator();
        }
        else {
            // Without the reference date, the source iterator is used directly and read lazily by
            // next().
            columns = nwMetadata.listColumns(wrConnection.getJCoDestination(), tableName);
        }
    }

    @Override
    public boolean next() throws WrapperException {
        // Once the iterator is exhausted, currentColumn keeps the last column, so the getters
        // still return its values.
        if (columns.hasNext() == false) {
            return false;
        }

        currentColumn = columns.next();
        return true;
    }

    @Override
    public String getColumnDescription() throws WrapperException {
        return currentColumn.getDescription();
    }

    @Override
    public String getColumnName() throws WrapperException {
        return currentColumn.getName();
    }

    @Override
    public int getColumnScale() throws WrapperException {
        return currentColumn.getDecimals();
    }

    @Override
    public int getColumnSize() throws WrapperException {
        return currentColumn.getSize();
    }

    @Override
    public int getColumnType() throws WrapperException {
        return currentColumn.getWrapperDataType();
    }

    @Override
    public boolean getIsNullable() throws WrapperException {
        // only wrapper data type 8 is nullable
        if (WrapperTypes.DATE == currentColumn.getWrapperDataType()) {
            return true;
        }
        return false;
    }

    @Override
    public int getInputStatus() throws WrapperException {
        // The match is by name, so a source column literally named REFERENCE_DATE would also
        // report input status 1.
        if ("REFERENCE_DATE".equals(getColumnName())) {
            return INPUT_COLUMN_MANDATORY;
        }
        return INPUT_COLUMN_NONE;
    }

    @Override
    public void close() {}

    /**
     * Get the column type in the source system.
     * @return always 0.
     * @throws WrapperException if fail to get the column type in the source system.
     */
    @Override
    public int getSourceColumnType() throws WrapperException {
        // This is a constant and does not depend on currentColumn, so it works even before next().
        return 0;
    }

    /**
     * Get the column size in the source system.
     * @return the column size in the source system.
     * @throws WrapperException if fail to get the column size in the source system.
     */
    @Override
    public int getSourceColumnSize() throws WrapperException {
        return currentColumn.getSize();
    }

    /**
     * Get the column scale in the source system.
     * @return the column scale in the source system.
     * @throws WrapperException if fail to get the column scale in the source system.
     */
    @Override
    public int getSourceColumnScale() throws WrapperException {
        return currentColumn.getDecimals();
    }

    /**
     * Get the column type name in the source system.
     * @return the column type name in the source system.
     * @throws WrapperException if fail to get the column type in the source system.
     */
    @Override
    public String getSourceColumnTypeName() throws WrapperException {
        // The source type is exposed as the text form of getNWBIDataType().
        return String.valueOf(currentColumn.getNWBIDataType());
    }

}
