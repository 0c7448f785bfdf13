/*
 * Serves a fixed column description from two parallel arrays, names and wrapper type codes,
 * through a forward-only cursor. next() moves the cursor on by one column, and the getters read
 * the entry at the cursor. Sizes and scales are not stored but derived from the type code, and the
 * source-column getters reuse them. Callers must read a column only after next() has returned true
 * for it.
 */
package com.torvevia.datafederator.server.core.systemtables;

import com.torvevia.datafederator.spi.wrapper.ColumnsMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

/**
 * Standard wrapper columns metadata-holder.
 *
 * Allows to use vectors to quickly initialize dumps of columns descriptions.
 *
 */
class SystemTableColumnsMetaData
        implements
        ColumnsMetaData {

    /**
     * Sizes and scales returned per type code; any type not listed here gets -1.
     */
    private final static int DEFAULT_STRING_SIZE = 255;
    private final static int DEFAULT_TIMESTAMP_SIZE = 29;
    private final static int DEFAULT_DECIMAL_SIZE = 40;
    private final static int DEFAULT_DECIMAL_SCALE = 0;
    private final static int DEFAULT_TIMESTAMP_SCALE = 9;

    private String[] columnNames;
    private int[] columnTypes;
    /**
     * Zero-based cursor into both arrays: -1 until the first next(), and equal to the name count
     * once next() has returned false.
     */
    private int currentColumn;

    /**
     * Creates the columns metadata-holder with the specified column properties.
     *
     * @param columnNames Names of columns.
     * @param columnTypes Column types (must match a wrapper supported type).
     */
    SystemTableColumnsMetaData(String[] columnNames, int[] columnTypes) {
        // Both arrays are kept as given, without copying. columnTypes must be at least as long as
        // columnNames, because the cursor bound comes from the names only.
        this.columnNames = columnNames;
        this.columnTypes = columnTypes;
        this.currentColumn = -1;
    }

    //
    // Implements ColumnsMetaData
    //
    public boolean next() throws WrapperException {
        // Pre-increments, so with five names it returns true five times and then false, leaving
        // the cursor past the end.
        return (++this.currentColumn) < this.columnNames.length;
    }

    public void close() {
        // Nothing to do
    }

    public int getColumnType() throws WrapperException {
        if ( (this.currentColumn < 0) ||
            (this.currentColumn >= this.columnNames.length)) {
            throw new WrapperException("See next() before calling this method");
        } else {
            return this.columnTypes[this.currentColumn];
        }
    }

    public String getColumnName() throws WrapperException {
        if ( (this.currentColumn < 0) ||
            (this.currentColumn >= this.columnNames.length)) {
            throw new WrapperException("See next() before calling this method");
        } else {
            return this.columnNames[this.currentColumn];
        }
    }

    public int getColumnSize() throws WrapperException {
        if ( (this.currentColumn < 0) ||
            (this.currentColumn >= this.columnNames.length)) {
            throw new WrapperException("See next() before calling this method");
        } else {
            // 4: string, 6: timestamp, 10: decimal
            switch (this.columnTypes[this.currentColumn]) {
                case WrapperTypes.STRING:
                    return DEFAULT_STRING_SIZE;

                case WrapperTypes.TIMESTAMP:
                    return DEFAULT_TIMESTAMP_SIZE;

                case WrapperTypes.DECIMAL:
                    return DEFAULT_DECIMAL_SIZE;

                default:
                    return -1;
            }
        }
    }

    public int getColumnScale() throws WrapperException {
        // Unlike getColumnSize, this reads the cursor without a bound check, so call it only while
        // the cursor is on a column. TIMESTAMP gives 9, DECIMAL gives 0, and STRING, like every
        // other type, gives -1.
        switch (this.columnTypes[this.currentColumn]) {
            case WrapperTypes.TIMESTAMP:
                return DEFAULT_TIMESTAMP_SCALE;

            case WrapperTypes.DECIMAL:
                return DEFAULT_DECIMAL_SCALE;

            default:
                return -1;
        }
    }

    public boolean getIsNullable() {
        return true;
    }

    public String getColumnDescription() throws WrapperException {
        return null;
    }

    public int getSourceColumnType() throws WrapperException {
        return 0;
    }

    public int getSourceColumnSize() throws WrapperException {
        // Delegates, so it shares the cursor check and the per-type sizes, for example 255 for a
        // STRING column.
        return this.getColumnSize();
    }

    public int getSourceColumnScale() throws WrapperException {
        return this.getColumnScale();
    }

    public String getSourceColumnTypeName() throws WrapperException {
        return null;
    }

    public int getInputStatus() throws WrapperException {
        // INPUT_COLUMN_NONE is a constant inherited from ColumnsMetaData and is returned for every
        // column.
        return INPUT_COLUMN_NONE;
    }
}
