/*
 * Walks a table's column descriptions one at a time, where each row of the array passed in holds a
 * column name at index 0 and a type name at index 1. next() moves a 1-based cursor and every
 * per-column getter reads the row just before it, so next() must have returned true before any
 * getter is called.
 */
package com.torvevia.datafederator.wrappers.FileBrowserWrapper;

import com.torvevia.datafederator.spi.wrapper.ColumnsMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

class FileBrowserColumnsMetaData implements ColumnsMetaData {

    private static final int DEFAULT_STRING_SIZE = 255;

    /**
     * Comes from FileBrowserMetaData's static column arrays and is read, never changed, here.
     */
    private String[][] colsMD;

    /** current column number (1: 'first column')
     * <code>0</code>: before the first column
     */
    private int currentColNumber = 0;

    private String tableName;

    FileBrowserColumnsMetaData(String tableName, String[][] colsMD) {
        this.tableName = tableName;
        this.colsMD = colsMD;
    }

    public boolean next() {
        // Pre-increment against the row count: for the 5-column FILES table, calls 1 to 5 return
        // true and the sixth returns false.
        return ++currentColNumber <= colsMD.length;
    }

    public int getColumnType() {
        // Converts the stored type name, e.g. "INTEGER" for fileTypeID, through
        // WrapperTypes.typeByName.
        return WrapperTypes.typeByName(colsMD[currentColNumber - 1][1]);
    }

    public String getColumnName() {
        return colsMD[currentColNumber - 1][0];
    }

    public String getColumnDescription() throws WrapperException {
        return null;
    }

    public int getColumnSize() {
        return DEFAULT_STRING_SIZE;
    }

    public int getColumnScale() {
        return -1;
    }

    public boolean getIsNullable() {
        return false;
    }

    /**
     * returns 1 only for the first column (i.e. queryPath) of tables other
     * than the 'DEFAULT_DIR' table.
     */
    public int getInputStatus() throws WrapperException {
        if (FileBrowserMetaData.TABLE_NAME_DEFAULT_DIR.equals(tableName)) {
            return INPUT_COLUMN_NONE;
        }
        
        // For FILES, the cursor at 1 (queryPath) yields mandatory input and columns 2 to 5 yield
        // none.
        if (currentColNumber == FileBrowserMetaData.COL_NUMBER_QUERY_PATH)
            return INPUT_COLUMN_MANDATORY;
        else    
            return INPUT_COLUMN_NONE;
    }

    public void close() {
    }

    public int getSourceColumnType() throws WrapperException {
      return 0;
    }

    public int getSourceColumnSize() throws WrapperException {
      return getColumnSize();
    }

    public int getSourceColumnScale() throws WrapperException {
        return -1;
    }

    public String getSourceColumnTypeName() throws WrapperException {
        return colsMD[currentColNumber - 1][1];
    }

}
