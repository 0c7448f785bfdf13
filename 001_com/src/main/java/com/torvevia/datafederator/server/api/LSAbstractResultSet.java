package com.torvevia.datafederator.server.api;

import com.torvevia.datafederator.common.api.LSDriverException;
import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.common.api.LSResultSetMetaData;
import com.torvevia.datafederator.server.core.apicontrollers.RSController;
import com.torvevia.datafederator.server.util.jdbc.AbstractResultSet;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * This class abstracts an LSResultSet.
 */
public abstract class LSAbstractResultSet extends AbstractResultSet implements LSResultSet {
    /**
     * These are the type names used in conversion error messages from getError.
     */
    protected static final String TYPE_INT = "int";
    protected static final String TYPE_SHORT = "short";
    protected static final String TYPE_LONG = "long";
    protected static final String TYPE_FLOAT = "float";
    protected static final String TYPE_DOUBLE = "double";
    protected static final String TYPE_BYTE = "byte";
    protected static final String TYPE_BYTES = "byte[]";
    protected static final String TYPE_BOOLEAN = "boolean";
    protected static final String TYPE_STRING = "String";
    protected static final String TYPE_DATE = "Date";
    protected static final String TYPE_TIME = "Time";
    protected static final String TYPE_TIMESTAMP = "Timestamp";
    protected static final String TYPE_INPUTSTREAM = "InputStream";
    protected static final String TYPE_BLOB = "Blob";
    protected static final String TYPE_BIGDECIMAL = "BigDecimal";
    protected static final String TYPE_OBJECT = "Object";

    /**
     * These are the values of state. Only setOpened and setClosed change it after construction,
     * and the field is volatile so isOpened and isClosed see the latest value from any thread.
     */
    protected static final int NOT_OPENED = 0;
    protected static final int OPENED = 1;
    protected static final int CLOSED = 2;

    /**
     * the row index before any results.
     */
    protected static final int NO_ROW = 0;

    protected RSController rsController = new RSController();

    protected ConnectionContext connectionContext;

    /**
     * the number of columns.
     */
    private int columnsCount;

    /**
     * the state of the result set.
     */
    private volatile int state;

    /**
     * Constructor
     * 
     * @param cc the connection context.
     * @param numCols the number of colums.
     */
    protected LSAbstractResultSet(ConnectionContext cc, int numCols) {
        // With this constructor the result set is always opened, and rsController gets the opened
        // flag.
        this.connectionContext = cc;
        columnsCount = numCols;
        state = OPENED; // the result set is automatically opened.
        // 4096 is the opened flag of rsController. It must be set together with the OPENED state,
        // because the rsController checks rely on it.
        rsController.setFlag(RSController.FLAG_OPENED); // opened flag
    }

    /**
     * Constructor
     * 
     * @param cc the connection context.
     * @param numCols the number of columns.
     * @param autoOpen auto open the result set.
     */
    protected LSAbstractResultSet(ConnectionContext cc, int numCols, boolean autoOpen) {
        this.connectionContext = cc;
        columnsCount = numCols;
        if (autoOpen) {
            state = OPENED; // the result set is automatically opened.
            rsController.setFlag(RSController.FLAG_OPENED); // opened flag
        } else {
            // No flag is set on rsController here, so a subclass must call setOpened before the
            // result set can be used as open.
            state = NOT_OPENED; // the result set is NOT automatically
            // opened.
        }
    }

    /**
     * Returns the number of result set columns.
     * 
     * @return the number of columns.
     */
    protected final int getColumnsCount() {
        return columnsCount;
    }

    /**
     * Returns an exception indicating that the column cannot be converted to the given type.
     */
    protected LSDriverException getError(int col, String type) {
        // Columns are numbered from 1 to columnsCount. For example, with 3 columns, 0 and 4 are
        // reported as out of range, while 2 is reported as not convertible.
        if ((col < 1) || (col > columnsCount)) {
            return new LSDriverException("Column " + col + " is out of range");
        }
        return new LSDriverException("Column " + col + " can not be converted to type " + type);
    }

    /**
     * Set the state of the current result set to opened.
     */
    protected final void setOpened() {
        state = OPENED;
        rsController.setFlag(RSController.FLAG_OPENED); // opened flag
    }

    /**
     * Set the state of the current result set to closed.
     */
    protected final void setClosed() {
        state = CLOSED;
        // 65536 is the closed flag of rsController. It must be set together with the CLOSED state.
        rsController.setFlag(RSController.FLAG_CLOSED); // closed flag
    }

    /**
     * Tells whether the result is closed.
     * 
     * @return true if the result set is closed.
     */
    public final boolean isClosed() {
        return (state == CLOSED);
    }

    /**
     * Tells whether the result set is opened.
     * 
     * @return true if the result set is opened.
     */
    public final boolean isOpened() {
        return (state == OPENED);
    }

    /**
     * Returns the current row number.
     * 
     * @return the row index.
     */
    public abstract int getRow();

    /**
     * Closes the result set.
     */
    public abstract void lsClose();

    /**
     * Returns meta data of this ResultSet.
     * 
     * @return meta data.
     */
    public abstract LSResultSetMetaData lsGetMetaData() throws LSDriverException;

    /**
     * Returns the value.
     * 
     * @param col the column index, starting at 1.
     * @return the value as an object.
     */
    public abstract Object getObject(int col) throws LSDriverException;

    /**
     * Tells whether the read value was null.
     * 
     * @return true if null.
     */
    public abstract boolean wasNull() throws LSDriverException;

    /**
     * Returns the column value.
     * 
     * @param col the column index, starting at 1.
     * @return the column value: always throws the exception LSDriverException.
     */
    public byte getByte(int col) throws LSDriverException {
        // Every typed getter first passes the rsController check for a get call, so a state error
        // is reported before the type error. Subclasses override the getters for the types they
        // support.
        rsController.check(RSController.APICALL_GET);
        throw getError(col, TYPE_BYTE);
    }

    /**
     * Returns the column value.
     * 
     * @param col the column index, starting at 1.
     * @return the column value: always throws the exception LSDriverException.
     */
    public short getShort(int col) throws LSDriverException {
        rsController.check(RSController.APICALL_GET);
        throw getError(col, TYPE_SHORT);
    }

    /**
     * Returns the column value.
     * 
     * @param col the column index, starting at 1.
     * @return the column value: always throws the exception LSDriverException.
     */
    public int getInt(int col) throws LSDriverException {
        rsController.check(RSController.APICALL_GET);
        throw getError(col, TYPE_INT);
    }

    /**
     * Returns the column value.
     * 
     * @param col the column index, starting at 1.
     * @return the column value: always throws the exception LSDriverException.
     */
    public long getLong(int col) throws LSDriverException {
        rsController.check(RSController.APICALL_GET);
        throw getError(col, TYPE_LONG);
    }

    /**
     * Returns the column value.
     * 
     * @param col the column index, starting at 1.
     * @return the column value: always throws the exception LSDriverException.
     */
    public float getFloat(int col) throws LSDriverException {
        rsController.check(RSController.APICALL_GET);
        throw getError(col, TYPE_FLOAT);
    }

    /**
     * Returns the column value.
     * 
     * @param col the column index, starting at 1.
     * @return the column value: always throws the exception LSDriverException.
     */
    public double getDouble(int col) throws LSDriverException {
        rsController.check(RSController.APICALL_GET);
        throw getError(col, TYPE_DOUBLE);
    }

    /**
     * Returns the column value.
     * 
     * @param col the column index, starting at 1.
     * @return the column value: always throws the exception LSDriverException.
     */
    public boolean getBoolean(int col) throws LSDriverException {
        rsController.check(RSController.APICALL_GET);
        throw getError(col, TYPE_BOOLEAN);
    }

    /**
     * Returns the column value.
     * 
     * @param col the column index, starting at 1.
     * @return the column value: always throws the exception LSDriverException.
     */
    public String getString(int col) throws LSDriverException {
        rsController.check(RSController.APICALL_GET);
        throw getError(col, TYPE_STRING);
    }

    /**
     * Returns the column value.
     * 
     * @param col the column index, starting at 1.
     * @return the column value: always throws the exception LSDriverException.
     */
    public byte[] getBytes(int col) throws LSDriverException {
        rsController.check(RSController.APICALL_GET);
        throw getError(col, TYPE_BYTES);
    }

    /**
     * Returns the column value.
     * 
     * @param col the column index, starting at 1.
     * @return the column value: always throws the exception LSDriverException.
     */
    public Date getDate(int col) throws LSDriverException {
        rsController.check(RSController.APICALL_GET);
        throw getError(col, TYPE_DATE);
    }

    /**
     * Returns the column value.
     * 
     * @param col the column index, starting at 1.
     * @return the column value: always throws the exception LSDriverException.
     */
    public Time getTime(int col) throws LSDriverException {
        rsController.check(RSController.APICALL_GET);
        throw getError(col, TYPE_TIME);
    }

    /**
     * Returns the column value.
     * 
     * @param col the column index, starting at 1.
     * @return the column value: always throws the exception LSDriverException.
     */
    public Timestamp getTimestamp(int col) throws LSDriverException {
        rsController.check(RSController.APICALL_GET);
        throw getError(col, TYPE_TIMESTAMP);
    }

    /**
     * Returns the column value.
     * 
     * @param col the column index, starting at 1.
     * @return the column value: always throws the exception LSDriverException.
     */
    public InputStream getAsciiStream(int col) throws LSDriverException {
        rsController.check(RSController.APICALL_GET);
        throw getError(col, TYPE_INPUTSTREAM);
    }

    /**
     * Returns the column value.
     * 
     * @param col the column index, starting at 1.
     * @return the column value: always throws the exception LSDriverException.
     */
    public InputStream getUnicodeStream(int col) throws LSDriverException {
        rsController.check(RSController.APICALL_GET);
        throw getError(col, TYPE_INPUTSTREAM);
    }

    /**
     * Returns the column value.
     * 
     * @param col the column index, starting at 1.
     * @return the column value: always throws the exception LSDriverException.
     */
    public InputStream getBinaryStream(int col) throws LSDriverException {
        rsController.check(RSController.APICALL_GET);
        throw getError(col, TYPE_INPUTSTREAM);
    }

    /**
     * Returns the column value.
     * 
     * @param col the column index, starting at 1.
     * @return the column value: always throws the exception LSDriverException.
     */
    public Blob getBlob(int col) throws LSDriverException {
        rsController.check(RSController.APICALL_GET);
        throw getError(col, TYPE_BLOB);
    }

    /**
     * Returns the column value.
     * 
     * @param col the column index, starting at 1.
     * @return the column value: always throws the exception LSDriverException.
     */
    public BigDecimal getBigDecimal(int col) throws LSDriverException {
        rsController.check(RSController.APICALL_GET);
        throw getError(col, TYPE_BIGDECIMAL);
    }

    /**
     * Returns meta data of this ResultSet. It is an alternative method to 'lsGetMetaData`
     * 
     * @return meta data.
     */
    public ResultSetMetaData getMetaData() throws LSDriverException {
        // This only forwards to lsGetMetaData, so subclasses override lsGetMetaData and not this
        // method.
        return lsGetMetaData();
    }

    /**
     * Returns the connection context.
     * 
     * @return the conection context.
     */
    public ConnectionContext getConnectionContext() {
        return connectionContext;
    }

    /**
     * Close the result set. It is implemented only for JDBC API compatibility. It is an alternative method to
     * 'lsClose`
     */
    public final void close() {
        // This is final so that a JDBC close and lsClose always follow the same path.
        lsClose();
    }

    /**
     * Cleaning when no more referenced points to the ResultSet.
     */
    protected void finalize() throws Throwable {
        try {
            // Only a result set that is not yet closed is closed here, so lsClose is not called
            // again after a normal close. super.finalize still runs even if lsClose throws.
            if (!isClosed()) {
                lsClose();
            }
        } finally {
            super.finalize();
        }
    }
}
