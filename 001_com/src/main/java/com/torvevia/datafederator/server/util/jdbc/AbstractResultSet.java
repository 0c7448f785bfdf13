/*
 * Supplies a read-only, forward-only base for result sets: subclasses implement findColumn and the
 * typed getters by column index for the current row, and every by-name getter here resolves its
 * label through findColumn and then calls the index version. Character streams, URLs and scaled
 * decimals are derived from getString or getBigDecimal, so subclasses get them without further
 * code. Moving back or to an absolute position, updates, Clob, Array, Ref and typed getObject all
 * throw JdbcNotImplementedException. Type, concurrency, fetch direction and fetch size queries
 * return fixed values.
 */
package com.torvevia.datafederator.server.util.jdbc;

import com.torvevia.datafederator.common.JdbcException;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * An abstract result set that only allows read-only operations. Each subclass is responsible for
 * implementing the methods: accessing a row's column as a java object or primitive type.
 */
public abstract class AbstractResultSet implements ResultSet {

    /**
     * No warnings are ever recorded, so null here stands for an empty warning chain under the JDBC
     * contract.
     */
    public SQLWarning getWarnings() throws JdbcException {
        // No warning
        return null;
    }

    /**
     * Nothing to clear, because getWarnings never has a chain to reset.
     */
    public void clearWarnings() throws JdbcException {
        // Do nothing
    }

    /**
     * Maps a column label to the index that every abstract getter takes; each by-name method in
     * this class calls it first, so a wrong index or a failure here affects all of them at once.
     */
    public abstract int findColumn(String columnName) throws JdbcException;

    /**
     * Subclasses are not linked back to a statement here, so callers that go from a result set
     * back to its statement get null.
     */
    public Statement getStatement() throws JdbcException {
        // We can't return the associated statement
        return null;
    }

    // --------------------------------------------------------
    // Simple accesses by column index
    // --------------------------------------------------------

    // Object
    // ------
    public abstract Object getObject(int columnIndex) throws JdbcException;

    // Primitive types
    // ---------------
    public abstract byte getByte(int columnIndex) throws JdbcException;

    /**
     * The primitive getters return a raw value, so subclasses must pick what to return for a SQL
     * NULL, since a primitive cannot be null.
     */
    public abstract short getShort(int columnIndex) throws JdbcException;

    public abstract int getInt(int columnIndex) throws JdbcException;

    public abstract long getLong(int columnIndex) throws JdbcException;

    public abstract float getFloat(int columnIndex) throws JdbcException;

    public abstract double getDouble(int columnIndex) throws JdbcException;

    public abstract boolean getBoolean(int columnIndex) throws JdbcException;

    // Number (javasql)
    // ----------------
    public abstract BigDecimal getBigDecimal(int columnIndex) throws JdbcException;

    // String
    // ------
    public abstract String getString(int columnIndex) throws JdbcException;

    // javasql
    // -------
    public abstract byte[] getBytes(int columnIndex) throws JdbcException;

    /**
     * Date, time and timestamp values come only from these three methods; the Calendar overloads
     * further down pass their call here and drop the Calendar, so any time-zone handling must live
     * in the subclass.
     */
    public abstract Date getDate(int columnIndex) throws JdbcException;

    public abstract Time getTime(int columnIndex) throws JdbcException;

    public abstract Timestamp getTimestamp(int columnIndex) throws JdbcException;

    // Streams
    // -------
    public Reader getCharacterStream(final int columnIndex) throws JdbcException {
        // Built on getString rather than declared abstract, so a subclass with a working getString
        // gets character streams for free; the whole value is held in memory as one string.
        final String stringVal = getString(columnIndex);
        // A SQL NULL, seen as a null string, gives a null reader rather than an empty one, which
        // follows the JDBC rule for null column values.
        if (stringVal != null) {
            return new StringReader(stringVal);
        }
        return null;
    }

    /**
     * Unlike getCharacterStream, the byte streams get no default from getString and each subclass
     * must supply them.
     */
    public abstract InputStream getAsciiStream(int columnIndex) throws JdbcException;

    public abstract InputStream getUnicodeStream(int columnIndex) throws JdbcException;

    public abstract InputStream getBinaryStream(int columnIndex) throws JdbcException;

    // lob
    // ---
    public abstract Blob getBlob(int columnIndex) throws JdbcException;

    // --------------------------------------------------------
    // Composite accesses : column index -> call single access
    // --------------------------------------------------------
    public BigDecimal getBigDecimal(final String columnName) throws JdbcException {
        // Typical by-name path: getBigDecimal("PRICE") resolves the label through findColumn to,
        // say, index 3 and then returns getBigDecimal(3).
        return getBigDecimal(findColumn(columnName));
    }

    /**
     * Gets the unscaled value from the subclass, then changes only its scale; a null value passes
     * through as null, so no scale is applied.
     */
    public BigDecimal getBigDecimal(final int columnIndex, final int scale) throws JdbcException {
        final BigDecimal bigDecimalVal = getBigDecimal(columnIndex);
        if (bigDecimalVal == null) {
            return null;
        }
        try {
            // setScale without a rounding mode succeeds only when no nonzero digit is lost: 12.50
            // at scale 1 gives 12.5 and at scale 3 gives 12.500, while 12.345 at scale 2 raises
            // ArithmeticException.
            return bigDecimalVal.setScale(scale);
        } catch (final ArithmeticException ex) {
            // The arithmetic error is rethrown as JdbcException so callers only deal with the
            // JDBC-style exception, and the message carries the value and the column index.
            throw new JdbcException("Bad format for BigDecimal '" + bigDecimalVal + "' in column "
                    + columnIndex + ": " + ex.getMessage());
        }
    }

    public String getString(final String columnName) throws JdbcException {
        return getString(findColumn(columnName));
    }

    public boolean getBoolean(final String columnName) throws JdbcException {
        return getBoolean(findColumn(columnName));
    }

    public byte getByte(final String columnName) throws JdbcException {
        return getByte(findColumn(columnName));
    }

    public short getShort(final String columnName) throws JdbcException {
        return getShort(findColumn(columnName));
    }

    public int getInt(final String columnName) throws JdbcException {
        return getInt(findColumn(columnName));
    }

    public long getLong(final String columnName) throws JdbcException {
        return getLong(findColumn(columnName));
    }

    public float getFloat(final String columnName) throws JdbcException {
        return getFloat(findColumn(columnName));
    }

    public double getDouble(final String columnName) throws JdbcException {
        return getDouble(findColumn(columnName));
    }

    /**
     * The scale passes through unchanged, so the by-name call follows the same no-rounding rule as
     * the index version above.
     */
    public BigDecimal getBigDecimal(final String columnName, final int scale) throws JdbcException {
        return getBigDecimal(findColumn(columnName), scale);
    }

    public byte[] getBytes(final String columnName) throws JdbcException {
        return getBytes(findColumn(columnName));
    }

    public Date getDate(final String columnName) throws JdbcException {
        return getDate(findColumn(columnName));
    }

    public Time getTime(final String columnName) throws JdbcException {
        return getTime(findColumn(columnName));
    }

    public Timestamp getTimestamp(final String columnName) throws JdbcException {
        return getTimestamp(findColumn(columnName));
    }

    public InputStream getAsciiStream(final String columnName) throws JdbcException {
        return getAsciiStream(findColumn(columnName));
    }

    public InputStream getUnicodeStream(final String columnName) throws JdbcException {
        return getUnicodeStream(findColumn(columnName));
    }

    public InputStream getBinaryStream(final String columnName) throws JdbcException {
        return getBinaryStream(findColumn(columnName));
    }

    // lob
    public Blob getBlob(final String columnName) throws JdbcException {
        return getBlob(findColumn(columnName));
    }

    public Object getObject(final String columnName) throws JdbcException {
        return getObject(findColumn(columnName));
    }

    /**
     * The type map is dropped in both map overloads, so values come back just as getObject(int)
     * returns them, in line with AbstractConnection.getTypeMap returning an empty map and
     * setTypeMap keeping nothing.
     */
    public Object getObject(final String columnName, final Map map) throws JdbcException {
        return getObject(findColumn(columnName));
    }

    public Object getObject(final int columnIndex, final Map map) throws JdbcException {
        return getObject(columnIndex);
    }

    public Reader getCharacterStream(final String columnName) throws JdbcException {
        return getCharacterStream(findColumn(columnName));
    }

    /**
     * The Calendar is dropped in every date, time and timestamp overload, so the result is the
     * same as the plain getter for that column.
     */
    public Date getDate(final int columnIndex, final Calendar cal) throws JdbcException {
        return getDate(columnIndex);
    }

    public Date getDate(final String columnName, final Calendar cal) throws JdbcException {
        return getDate(findColumn(columnName));
    }

    public Time getTime(final int columnIndex, final Calendar cal) throws JdbcException {
        return getTime(columnIndex);
    }

    public Time getTime(final String columnName, final Calendar cal) throws JdbcException {
        return getTime(findColumn(columnName));
    }

    public Timestamp getTimestamp(final int columnIndex, final Calendar cal) throws JdbcException {
        return getTimestamp(columnIndex);
    }

    public Timestamp getTimestamp(final String columnName, final Calendar cal)
            throws JdbcException {
        return getTimestamp(findColumn(columnName));
    }

    /**
     * Parses the string value of the column as a URL, so any column type whose getString gives
     * text can be read this way.
     */
    public URL getURL(final int columnIndex) throws JdbcException {
        final String val = getString(columnIndex);
        // A SQL NULL stays null instead of reaching the URL parser.
        if (val == null) {
            return null;
        }
        try {
            // The text must carry a protocol the runtime knows; a bare host name with no scheme
            // fails here and goes to the catch below.
            return new URL(val);
        } catch (final MalformedURLException mfe) {
            // Only the text that failed goes into the message; the parser's own exception is not
            // attached as a cause.
            throw new JdbcException("Malformed URL '" + val + "'");
        }
    }

    public URL getURL(final String columnName) throws JdbcException {
        return getURL(findColumn(columnName));
    }


    // ---------------------------------------------------------

    public String getCursorName() throws JdbcNotImplementedException {
        // Only updatable result set throws this exception
        throw new JdbcNotImplementedException("getCursorName");
    }

    /**
     * None of the cursor position queries is supported, so a caller that needs its position must
     * count rows as it steps forward.
     */
    public boolean isBeforeFirst() throws JdbcNotImplementedException {
        // Only forward only result set throws this exception
        throw new JdbcNotImplementedException("isBeforeFirst");
    }

    public boolean isAfterLast() throws JdbcNotImplementedException {
        // Only forward only result set throws this exception
        throw new JdbcNotImplementedException("isAfterLast");
    }

    public boolean isFirst() throws JdbcNotImplementedException {
        // Only forward only result set throws this exception
        throw new JdbcNotImplementedException("isFirst");
    }

    public boolean isLast() throws JdbcNotImplementedException {
        // Only forward only result set throws this exception
        throw new JdbcNotImplementedException("isLast");
    }

    // We could implement absolute(1) vs first() ...
    public void beforeFirst() throws JdbcNotImplementedException {
        // Only forward only result set throws this exception
        throw new JdbcNotImplementedException("beforeFirst");
    }

    /**
     * Every cursor move other than stepping forward throws, which matches getType reporting
     * TYPE_FORWARD_ONLY.
     */
    public void afterLast() throws JdbcNotImplementedException {
        // Only forward only result set throws this exception
        throw new JdbcNotImplementedException("afterLast");
    }

    public boolean first() throws JdbcNotImplementedException {
        // Only forward only result set throws this exception
        throw new JdbcNotImplementedException("first");
    }

    public boolean last() throws JdbcNotImplementedException {
        // Only forward only result set throws this exception
        throw new JdbcNotImplementedException("last");
    }

    /**
     * absolute and relative throw for every argument, even for moves that would not go backward,
     * such as relative(0) or relative(1).
     */
    public boolean absolute(final int row) throws JdbcNotImplementedException {
        // Only forward only result set throws this exception
        throw new JdbcNotImplementedException("absolute");
    }

    public boolean relative(final int rows) throws JdbcNotImplementedException {
        // Only forward only result set throws this exception
        throw new JdbcNotImplementedException("relative");
    }

    /**
     * Backward movement is what forward-only rules out; it throws here before any subclass state
     * is read.
     */
    public boolean previous() throws JdbcNotImplementedException {
        // Only forward only result set throws this exception
        throw new JdbcNotImplementedException("previous");
    }

    /**
     * Only FETCH_FORWARD is accepted; FETCH_REVERSE or FETCH_UNKNOWN raise
     * JdbcNotAllowedException, an invalid-argument error, rather than the not-implemented
     * exception used by the cursor methods.
     */
    public void setFetchDirection(final int direction) throws JdbcException {
        // We only offer a forward direction
        if (direction != ResultSet.FETCH_FORWARD) {
            throw new JdbcNotAllowedException("Illegal value for fetch direction");
        }
        // Nothing can be changed anyway
    }

    /**
     * Nothing is stored by setFetchDirection, since it accepts only one value, so this fixed
     * answer always matches what a caller was allowed to set.
     */
    public int getFetchDirection() throws JdbcException {
        // The JAVA API does not allow exception when we don't care
        // Return FETCH_FORWARD as the limited set of functionalities we offer
        return ResultSet.FETCH_FORWARD;
    }

    /**
     * Negative sizes are rejected; zero or any positive size is accepted and then dropped, since
     * no fetching takes place.
     */
    public void setFetchSize(final int rows) throws JdbcException {
        if (rows < 0) {
            throw new JdbcException("FetchSize should be non-negative");
        }
        // Nothing else to do, it is only an hint
    }

    /**
     * Always 0, whatever was passed to setFetchSize, because that value is never kept; under JDBC,
     * 0 means no fetch size hint.
     */
    public int getFetchSize() throws JdbcNotImplementedException {
        // We don't do fetching
        // The JAVA API does not allow exception when we don't care
        return 0;
    }

    /**
     * These two fixed values agree with AbstractConnection, whose createStatement and
     * prepareStatement overloads reject any type other than TYPE_FORWARD_ONLY and any concurrency
     * other than CONCUR_READ_ONLY.
     */
    public int getType() {
        // The JAVA API does not allow exception when we don't care
        // We only offer for the moment this functionality
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    public int getConcurrency() {
        // The JAVA API does not allow exception when we don't care
        // We only offer for the moment this functionality
        return ResultSet.CONCUR_READ_ONLY;
    }

    /**
     * Rows can never be changed through this result set, so the three row-state checks always
     * report false instead of throwing.
     */
    public boolean rowUpdated() {
        // Read only result set
        // The JAVA API does not allow exception when we don't care
        return false;
    }

    public boolean rowInserted() {
        // Read only result set
        // The JAVA API does not allow exception when we don't care
        return false;
    }

    public boolean rowDeleted() {
        // Read only result set
        // The JAVA API does not allow exception when we don't care
        return false;
    }

    /**
     * Every column update throws, both by index and by name; the by-name versions never call
     * findColumn, so an unknown label gets the same not-implemented error as a known one.
     */
    public void updateBoolean(final int columnIndex, final boolean x)
            throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateBoolean");
    }

    public void updateBoolean(final String columnName, final boolean x)
            throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateBoolean");
    }

    public void updateByte(final int columnIndex, final byte x) throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateByte");
    }

    public void updateByte(final String columnName, final byte x) throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateByte");
    }

    public void updateBytes(final int columnIndex, final byte[] x)
            throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateBytes");
    }

    public void updateBytes(final String columnName, final byte[] x)
            throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateBytes");
    }

    public void updateShort(final int columnIndex, final short x)
            throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateShort");
    }

    public void updateShort(final String columnName, final short x)
            throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateShort");
    }

    public void updateInt(final int columnIndex, final int x) throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateInt");
    }

    public void updateInt(final String columnName, final int x) throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateInt");
    }

    public void updateLong(final int columnIndex, final long x) throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateLong");
    }

    public void updateLong(final String columnName, final long x)
            throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateLong");
    }

    public void updateFloat(final int columnIndex, final float x)
            throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateFloat");
    }

    public void updateFloat(final String columnName, final float x)
            throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateFloat");
    }

    public void updateDouble(final int columnIndex, final double x)
            throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateDouble");
    }

    public void updateDouble(final String columnName, final double x)
            throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateDouble");
    }

    public void updateBigDecimal(final int columnIndex, final BigDecimal x)
            throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateBigDecimal");
    }

    public void updateBigDecimal(final String columnName, final BigDecimal x)
            throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateBigDecimal");
    }

    public void updateString(final int columnIndex, final String x)
            throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateString");
    }

    public void updateString(final String columnName, final String x)
            throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateString");
    }

    public void updateDate(final int columnIndex, final Date x) throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateDate");
    }

    public void updateDate(final String columnName, final Date x)
            throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateDate");
    }

    public void updateTime(final int columnIndex, final Time x) throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateTime");
    }

    public void updateTime(final String columnName, final Time x)
            throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateTime");
    }

    public void updateTimestamp(final int columnIndex, final Timestamp x)
            throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateTimestamp");
    }

    public void updateTimestamp(final String columnName, final Timestamp x)
            throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateTimestamp");
    }

    /**
     * The stream update variants throw before reading from the stream, so the caller still owns it
     * and must close it.
     */
    public void updateAsciiStream(final int columnIndex, final InputStream x, final int length)
            throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateAsciiStream");
    }

    public void updateAsciiStream(final String columnName, final InputStream x, final int length)
            throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateAsciiStream");
    }

    public void updateBinaryStream(final int columnIndex, final InputStream x, final int length)
            throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateBinaryStream");
    }

    public void updateBinaryStream(final String columnName, final InputStream x, final int length)
            throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateBinaryStream");
    }

    public void updateCharacterStream(final int columnIndex, final Reader x, final int length)
            throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateCharacterStream");
    }

    public void updateCharacterStream(final String columnName, final Reader x, final int length)
            throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateCharacterStream");
    }

    public void updateObject(final int columnIndex, final Object x, final int scale)
            throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateObject");
    }

    public void updateObject(final String columnName, final Object x, final int scale)
            throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateObject");
    }

    public void updateObject(final int columnIndex, final Object x)
            throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateObject");
    }

    public void updateObject(final String columnName, final Object x)
            throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateObject");
    }

    public void updateNull(final int columnIndex) throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateNull");
    }

    public void updateNull(final String columnName) throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateNull");
    }

    /**
     * Row-level changes and moves to and from the insert row throw as well, so no path through
     * this class changes the underlying data.
     */
    public void insertRow() throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("insertRow");
    }

    public void updateRow() throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateRow");
    }

    public void deleteRow() throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("deleteRow");
    }

    public void refreshRow() throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("refreshRow");
    }

    public void cancelRowUpdates() throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("cancelRowUpdates");
    }

    public void moveToInsertRow() throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("moveToInsertRow");
    }

    public void moveToCurrentRow() throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("moveToCurrentRow");
    }

    // ---------------------------------------------------------
    // LargeObject
    // ---------------------------------------------------------
    public Clob getClob(final int columnIndex) throws JdbcNotImplementedException {
        // Clob access is not supported even though text columns can be read; callers needing
        // character data can use getString or getCharacterStream instead.
        throw new JdbcNotImplementedException("getClob");
    }

    public Clob getClob(final String columnName) throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("getClob");
    }

    // ---------------------------------------------------------
    // Arrays
    // ---------------------------------------------------------

    public Array getArray(final int columnIndex) throws JdbcNotImplementedException {
        // Array columns cannot be read at all, by index or by name.
        throw new JdbcNotImplementedException("getArray");
    }

    public Array getArray(final String columnName) throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("getArray");
    }

    // ---------------------------------------------------------
    // References
    // ---------------------------------------------------------

    public Ref getRef(final int columnIndex) throws JdbcNotImplementedException {
        // Ref columns are likewise unreadable; the matching updates below throw too.
        throw new JdbcNotImplementedException("getRef");
    }

    public Ref getRef(final String columnName) throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("getRef");
    }

    public void updateRef(final int columnIndex, final Ref x) throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateRef");
    }

    public void updateRef(final String columnName, final Ref x) throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateRef");
    }

    /**
     * Reading a Blob is left to subclasses through the abstract getBlob, but writing one throws
     * like every other update.
     */
    public void updateBlob(final int columnIndex, final Blob x) throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateBlob");
    }

    public void updateBlob(final String columnName, final Blob x) throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateBlob");
    }

    public void updateClob(final int columnIndex, final Clob x) throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateClob");
    }

    public void updateClob(final String columnName, final Clob x) throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateClob");
    }

    public void updateArray(final int columnIndex, final Array x) throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateArray");
    }

    public void updateArray(final String columnName, final Array x) throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("updateArray");
    }

    // JDBC 4.1
    public <T> T getObject(final int columnIndex, final Class<T> type) throws JdbcNotImplementedException {
        // The typed getObject throws for every requested class, so callers must use getObject(int)
        // and convert the result themselves.
        throw new JdbcNotImplementedException("getObject(int, Class)");
    }

    /**
     * The by-name form throws without resolving the column, as the update methods do.
     */
    public <T> T getObject(final String columnName, final Class<T> type) throws JdbcNotImplementedException {
        throw new JdbcNotImplementedException("getObject(String, Class)");
    }
}
