/*
 * Serves a one-row, one-value result holding the default directory path given at construction.
 * next() succeeds exactly once, getString returns that path whatever column is asked, and each
 * non-string getter throws a WrapperException naming the column. close() only sets the flag that
 * isClosed() reports.
 */
package com.torvevia.datafederator.wrappers.FileBrowserWrapper;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSetMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperWarning;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class FileBrowserDefaultDirResultSet implements WrapperResultSet {

    /**
     * Returned as-is by getString for any column index and any cursor position.
     */
    private String defaultDirPath;
    
    /** current row number (1: 'first row') 
     * <code>0</code>: before the first row
     * <code>1</code>: the result set contains only 1 row
     */
    private int currentRow = 0;

    /** 
     * flag describing the state of the result set
     * <code>false</code>: result set is open
     * <code>true</code>: result set is closed
     */
    private boolean isClosed  = false;
    
    
    FileBrowserDefaultDirResultSet(String defaultDirPath) {
        this.defaultDirPath = defaultDirPath;
    }

    public boolean next() {
        // Pre-increment against 2: the first call moves to row 1 and returns true, and every later
        // call returns false while the counter keeps growing.
        return ++currentRow < 2;
    }

    public String getString(int columnIndex) {
        // The index is not checked, because the DEFAULT_DIR table has exactly one column
        // (defaultDirPath); the value is also returned before next() has been called.
        return defaultDirPath;
    }

    public boolean wasNull() {
        // Constant false; no value is ever flagged as missing.
        return false;
    }

    public WrapperWarning getWarnings() {
        return null;
    }

    public void close() {
        isClosed = true;
    }

    public boolean getBoolean(int columnIndex) throws WrapperException {
        // Only string access is offered; this and the typed getters below build a message with the
        // column index and throw instead of converting.
        String msg = "Can not convert column '" + columnIndex + "' into boolean";
        throw new WrapperException(msg);
    }

    public int getInt(int columnIndex) throws WrapperException {
        String msg = "Can not convert column '" + columnIndex + "' into int";
        throw new WrapperException(msg);
    }

    public double getDouble(int columnIndex) throws WrapperException {
        String msg = "Can not convert column '" + columnIndex + "' into double";
        throw new WrapperException(msg);
    }

    public BigDecimal getBigDecimal(int columnIndex) throws WrapperException {
        String msg = "Can not convert column '" + columnIndex + "' into BigDecimal";
        throw new WrapperException(msg);
    }

    public InputStream getBinaryStream(int columnIndex) throws WrapperException {
        String msg = "Can not convert column '" + columnIndex + "' into BinaryStream";
        throw new WrapperException(msg);
    }

    public Timestamp getTimestamp(int columnIndex) throws WrapperException {
        String msg = "Can not convert column '" + columnIndex + "' into Timestamp";
        throw new WrapperException(msg);
    }

    public Date getDate(int columnIndex) throws WrapperException {
        String msg = "Can not convert column '" + columnIndex + "' into Date";
        throw new WrapperException(msg);
    }

    public Time getTime(int columnIndex) throws WrapperException {
        String msg = "Can not convert column '" + columnIndex + "' into Time";
        throw new WrapperException(msg);
    }

    public Blob getBlob(int columnIndex) throws WrapperException {
        String msg = "Can not convert column '" + columnIndex + "' into Blob";
        throw new WrapperException(msg);
    }

    public WrapperResultSetMetaData getMetaData() throws WrapperException {
        // No result-set metadata here; the column description of this table comes from
        // FileBrowserMetaData.getColumnsMetaData.
        return null;
    }

    public boolean supportsConversions() throws WrapperException {
        return false;
    }

    public boolean isClosed() {
        return isClosed;
    }

}
