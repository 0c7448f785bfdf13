/*
 * Streams the rows of one SAP BW query to the federation engine, one row at a time, like a JDBC
 * cursor. The constructor looks up the queried table's type on the connection's metadata and
 * starts the matching read. Infoprovider and master data tables use one reader, and text tables
 * use another. Each next() call stores the row's FieldReader, and every typed getter then reads
 * from that reader by column name. close() releases both the row iterator and the data access
 * object.
 */
package com.torvevia.datafederator.wrappers.SapNWBI;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSetMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.spi.wrapper.WrapperWarning;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.FieldReader;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.SapNWBIData;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.SapNWBIQuery;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.SapNWBITable;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOServer.RowIterator;
import com.sap.tracelog.TraceLog;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class SapNWBIWrapperResultSet implements WrapperResultSet {

    /**
     * These are the projected column names in select order. Getters turn their 1-based column
     * index into a name through this array.
     */
    private String[] projectedColumnsNames;
    private Date referenceDate;
    private SapNWBIData data;
    private RowIterator rowsIterator;
    private FieldReader fieldReader;
    /**
     * This flag is set by each getter. Only getDate can set it to true.
     */
    private boolean wasNull;
    private boolean isClosed = false;

    public SapNWBIWrapperResultSet(SapNWBIWrapperConnection wrConnection, SapNWBIQuery sapQuery) throws WrapperException {
        data = new SapNWBIData(wrConnection);
        projectedColumnsNames = sapQuery.getColumnsProjected();
        referenceDate = sapQuery.getReferenceDate();
        // The table type decides which read path is used, so the metadata lookup must come before
        // any row is fetched.
        SapNWBITable table = wrConnection.getNWMetadata().getFacadeTable(wrConnection.getJCoDestination(), sapQuery.getTableName());
        switch (table.getType()) {
        case INFOPROVIDER_TABLE:
        case MASTER_DATA_TABLE:
            rowsIterator= data.readInfoprovider(sapQuery, wrConnection.getParameters());
            break;
        case TEXT_TABLE:
            rowsIterator = data.readTextTable(sapQuery, wrConnection.getParameters());
            break;
        default:
            // An unexpected table type stops construction with an unchecked exception, not with a
            // WrapperException.
            throw new RuntimeException("Unknown table type: " + table.getType());
        }
    }
    
    @Override
    public boolean supportsConversions() throws WrapperException {
        return false;
    }

    @Override
    public WrapperResultSetMetaData getMetaData() throws WrapperException {
        return null;
    }

    /**
     * The current row is replaced only while rows remain. After false is returned, the getters
     * keep reading the last row. Every getter needs at least one next() call that returned true,
     * because fieldReader starts out null.
     */
    @Override
    public boolean next() throws WrapperException {
        if (rowsIterator.hasNext()) {
            fieldReader = rowsIterator.next();
            return true;
        } 
        return false;
    }

    @Override
    public String getString(int columnIndex) throws WrapperException {
        // Column indexes start at 1. For example, index 1 reads projectedColumnsNames[0], and
        // index 0 throws ArrayIndexOutOfBoundsException.
        String fieldName = projectedColumnsNames[columnIndex - 1];
        // wasNull is cleared before the read, whatever value the reader returns, so a null string
        // is still reported as not null.
        wasNull = false;
        return fieldReader.getString(fieldName);
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws WrapperException {
        String fieldName = projectedColumnsNames[columnIndex - 1];
        wasNull = false;
        return fieldReader.getBigDecimal(fieldName);
    }

    @Override
    public double getDouble(int columnIndex) throws WrapperException {
        String fieldName = projectedColumnsNames[columnIndex - 1];
        wasNull = false;
        return fieldReader.getDouble(fieldName);
    }

    @Override
    public int getInt(int columnIndex) throws WrapperException {
        String fieldName = projectedColumnsNames[columnIndex - 1];
        wasNull = false;
        return fieldReader.getInt(fieldName);
    }

    @Override
    public Time getTime(int columnIndex) throws WrapperException {
        String fieldName = projectedColumnsNames[columnIndex - 1];
        wasNull = false;
        return fieldReader.getTime(fieldName);
    }

    @Override
    public java.sql.Date getDate(int columnIndex) throws WrapperException {
        String fieldName = projectedColumnsNames[columnIndex - 1];
        // REFERENCE_DATE is not read from the row. It is the query's reference date, so every row
        // gets the same value.
        if (fieldName.equals("REFERENCE_DATE")) {
            wasNull = (referenceDate == null);
            return referenceDate;
        } else {
            java.sql.Date date = fieldReader.getDate(fieldName);
            // Dates are the only values checked for null. Here wasNull reflects what the reader
            // actually returned.
            wasNull = (date == null);
            return date;
        }
    }

    @Override
    public boolean wasNull() throws WrapperException {
        return wasNull;
    }

    /**
     * This is synchronized and guarded by isClosed, so a second call, or calls from a statement
     * and its cancel, release the iterator and the data object only once.
     */
    @Override
    public synchronized void close() {
        if (!isClosed()) {
            TraceLog.S("START close() on RS");
            rowsIterator.close();
            data.close();
            TraceLog.S("END   close() on RS");
            // The flag is set only after both releases return. If either one throws, the result
            // set still counts as open.
            isClosed = true;
        }
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }

    /**
     * Boolean, binary, blob and timestamp columns are refused with a wrapper exception.
     */
    @Override
    public boolean getBoolean(int columnIndex) throws WrapperException {
        throw SapNWBIWrapperExceptionHelper.dataTypeNotSupported(WrapperTypes.BOOLEAN);
    }

    @Override
    public InputStream getBinaryStream(int columnIndex) throws WrapperException {
        throw SapNWBIWrapperExceptionHelper.dataTypeNotSupported(WrapperTypes.BINARY);
    }

    @Override
    public Blob getBlob(int columnIndex) throws WrapperException {
        throw SapNWBIWrapperExceptionHelper.dataTypeNotSupported(WrapperTypes.BLOB);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws WrapperException {
        throw SapNWBIWrapperExceptionHelper.dataTypeNotSupported(WrapperTypes.TIMESTAMP);
    }

    @Override
    public WrapperWarning getWarnings() throws WrapperException {
        return null;
    }

}
