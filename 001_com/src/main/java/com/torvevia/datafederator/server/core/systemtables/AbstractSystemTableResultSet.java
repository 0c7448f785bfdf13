/*
 * Supplies the shared behaviour of system-table result sets: a closed flag, a column count fixed
 * at construction, and typed getters that by default all fail. Subclasses implement next, wasNull
 * and getWarnings, and override only the getters for the types their columns really hold. A
 * request for any other type falls through to getError and yields a range or type message.
 * Metadata is reported as null and conversions as unsupported.
 */
package com.torvevia.datafederator.server.core.systemtables;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSetMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.spi.wrapper.WrapperWarning;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Base implementation for the result set of a system table query.
 *
 */
abstract class AbstractSystemTableResultSet
        implements
        WrapperResultSet {

    /**
     * Set only by close(); subclasses read it to refuse calls after closing, and nothing here
     * resets it.
     */
    protected boolean isClosed = false;
    /**
     * Upper bound of the valid 1-based column indexes, used by getError to tell an out-of-range
     * index from a wrong-type request.
     */
    protected int columnsCount;

    AbstractSystemTableResultSet(int columnsCount) {
        this.columnsCount = columnsCount;
    }

    public abstract boolean next()
            throws SystemTablesException;

    public abstract boolean wasNull()
            throws SystemTablesException;

    public String getString(int columnIndex)
            throws SystemTablesException {
        // Every typed getter below follows this pattern: it builds the exception through getError
        // and throws it here, because getError only returns it.
        throw this.getError(columnIndex,WrapperTypes.STRING);
    }

    public boolean getBoolean(int columnIndex)
            throws SystemTablesException {
        throw this.getError(columnIndex,WrapperTypes.BOOLEAN);
    }

    public int getInt(int columnIndex)
            throws SystemTablesException {
        throw this.getError(columnIndex,WrapperTypes.INTEGER);
    }

    public double getDouble(int columnIndex)
            throws SystemTablesException {
        throw this.getError(columnIndex,WrapperTypes.DOUBLE);
    }

    public BigDecimal getBigDecimal(int columnIndex)
            throws SystemTablesException {
        throw this.getError(columnIndex,WrapperTypes.DECIMAL);
    }

    public InputStream getBinaryStream(int columnIndex)
            throws SystemTablesException {
        throw this.getError(columnIndex,WrapperTypes.BINARY);
    }

    public Blob getBlob(int columnIndex)
            throws SystemTablesException {
        throw this.getError(columnIndex,WrapperTypes.BLOB);
    }

    public Timestamp getTimestamp(int columnIndex)
            throws SystemTablesException {
        throw this.getError(columnIndex,WrapperTypes.TIMESTAMP);
    }

    public Date getDate(int columnIndex)
            throws SystemTablesException {
        throw this.getError(columnIndex,WrapperTypes.DATE);
    }

    public Time getTime(int columnIndex)
            throws SystemTablesException {
        throw this.getError(columnIndex,WrapperTypes.TIME);
    }

    public WrapperResultSetMetaData getMetaData()
    throws SystemTablesException {
        return null;
    }

    public boolean supportsConversions() throws WrapperException {
        return false;
    }

    public abstract WrapperWarning getWarnings() throws SystemTablesException;

    public void close() {
        this.isClosed = true;
    }

    public boolean isClosed() {
        return this.isClosed;
    }

    /**
     * Chooses the message from the index alone. With columnsCount 5, getInt(6) or getInt(0) gives
     * "Column 6 is out of range" or "Column 0 is out of range". getInt(3) gives "Column 3 is not
     * of type" followed by the name WrapperTypes gives for INTEGER.
     */
    protected SystemTablesException getError(int columnIndex, int type) {
        if ( (columnIndex < 1) || (columnIndex > this.columnsCount)) {
            return new SystemTablesException("Column " + columnIndex +
                                             " is out of range");
        }
        else {
            String typeName = WrapperTypes.typeName(type);
            return new SystemTablesException("Column " + columnIndex +
                                             " is not of type " + typeName);
        }
    }
}
