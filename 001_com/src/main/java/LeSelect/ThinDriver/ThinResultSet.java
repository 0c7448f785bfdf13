/*
 * Presents the rows of a CorbaSiteResultSet as a JDBC result. next() advances the remote cursor
 * and counts rows for getRow(). findColumn maps a name to a 1-based index through the remote
 * column metadata, ignoring case. Values are read as objects from the wrapped result and converted
 * here on demand. Numbers come from numbers, booleans or numeric text; booleans from booleans,
 * numbers or text; dates and times from date objects or their text; bytes only from byte arrays.
 * Remote failures go through ThinConnection.toJdbcException, and the static getMetaData is shared
 * with ThinPreparedStatement.
 */
package LeSelect.ThinDriver;

import com.torvevia.datafederator.common.ExceptionHelper;
import com.torvevia.datafederator.common.JdbcException;
import com.torvevia.datafederator.common.communication.CorbaSiteResultSet;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBResultSetColumnMetaData;
import com.torvevia.datafederator.common.communication.siteinterface.SiteException;
import com.torvevia.datafederator.server.util.jdbc.AbstractResultSet;
import com.torvevia.datafederator.server.util.jdbc.GenericResultSetMetaData;
import com.torvevia.datafederator.server.util.jdbc.JdbcNotAllowedException;
import com.torvevia.datafederator.server.util.jdbc.JdbcNotImplementedException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import javax.sql.rowset.serial.SerialBlob;

/**
 * Result set of the thin driver over the rows of a {@link CorbaSiteResultSet}. Values come typed
 * from the server (INTEGER, DOUBLE, DECIMAL, VARCHAR, BIT, DATE, TIME, TIMESTAMP, BLOB) and are
 * converted on demand to the type asked for.
 */
public class ThinResultSet extends AbstractResultSet {

    /**
     * Holds the cursor, the column metadata and the null state of the last read; this class adds
     * conversions and the row count on top.
     */
    private final CorbaSiteResultSet rs;
    /**
     * The owning statement, or null for metadata results, which ThinDatabaseMetaData builds
     * without one.
     */
    private final Statement statement;
    /**
     * Counts successful next() calls: 0 before the first row, and it stays at the last row number
     * once next() returns false.
     */
    private int row = 0;

    ThinResultSet(CorbaSiteResultSet rs, Statement statement) {
        this.rs = rs;
        this.statement = statement;
    }

    /** Metadata of remote columns (names, types, display sizes, scales). */
    static ResultSetMetaData getMetaData(ORBResultSetColumnMetaData[] columns) {
        // Four parallel arrays, where index i describes column i+1, in the order the server sent
        // the columns.
        String[] names = new String[columns.length];
        int[] types = new int[columns.length];
        int[] sizes = new int[columns.length];
        int[] scales = new int[columns.length];
        for (int i = 0; i < columns.length; i++) {
            names[i] = columns[i].columnName;
            types[i] = columns[i].columnType;
            sizes[i] = columns[i].displaySize;
            scales[i] = columns[i].scale;
        }
        return new GenericResultSetMetaData(names, types, sizes, scales);
    }

    public ResultSetMetaData getMetaData() {
        // Rebuilt from the remote columns on every call rather than kept.
        return getMetaData(rs.getColumns());
    }

    public boolean next() throws JdbcException {
        try {
            // The counter moves only when the remote cursor yields a row, so a failing or final
            // next() leaves it unchanged.
            if (rs.next()) {
                row++;
                return true;
            }
            return false;
        } catch (SiteException e) {
            throw ThinConnection.toJdbcException(e);
        }
    }

    public void close() throws JdbcException {
        try {
            // Closes only the wrapped remote result; whether its prepared statement goes with it
            // was fixed when the wrapper was built.
            rs.close();
        } catch (SiteException e) {
            throw ThinConnection.toJdbcException(e);
        }
    }

    /** Stops the query on the server. */
    void cancel() throws JdbcException {
        try {
            rs.cancel();
        } catch (SiteException e) {
            throw ThinConnection.toJdbcException(e);
        }
    }

    public boolean isClosed() {
        return rs.isClosed();
    }

    public boolean wasNull() {
        // Refers to the last value read from the wrapped result. That includes reads behind
        // conversions such as getInt or getDate, which all read through getObject.
        return rs.wasNull();
    }

    public int getRow() {
        return row;
    }

    public Statement getStatement() {
        return statement;
    }

    public int getHoldability() {
        // A fixed answer; no commit or transaction state is consulted.
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    public int findColumn(String columnName) throws JdbcException {
        // A linear scan on every call where the first match wins: with columns ID and id,
        // findColumn("Id") returns 1.
        ORBResultSetColumnMetaData[] columns = rs.getColumns();
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].columnName.equalsIgnoreCase(columnName)) {
                return i + 1;
            }
        }
        // Unknown names fail here instead of yielding an index, so callers never receive 0 or -1.
        throw new JdbcException("Column " + columnName + " not found");
    }

    public Object getObject(int columnIndex) throws JdbcException {
        try {
            // Column indexes are passed through unchanged and 1-based; no range check is made in
            // this class.
            return rs.getObject(columnIndex);
        } catch (SiteException e) {
            throw ThinConnection.toJdbcException(e);
        }
    }

    public String getString(int columnIndex) throws JdbcException {
        try {
            // getString, getBigDecimal and getTimestamp leave the conversion to the wrapped
            // result; only their errors are translated here.
            return rs.getString(columnIndex);
        } catch (SiteException e) {
            throw ThinConnection.toJdbcException(e);
        }
    }

    public BigDecimal getBigDecimal(int columnIndex) throws JdbcException {
        try {
            return rs.getBigDecimal(columnIndex);
        } catch (SiteException e) {
            throw ThinConnection.toJdbcException(e);
        }
    }

    public Timestamp getTimestamp(int columnIndex) throws JdbcException {
        try {
            return rs.getTimestamp(columnIndex);
        } catch (SiteException e) {
            throw ThinConnection.toJdbcException(e);
        }
    }

    /** A numeric value (0 for SQL NULL), from a number, a boolean (1/0) or a numeric text. */
    private Number getNumber(int columnIndex) throws JdbcException {
        // One read serves every numeric getter below; each then narrows the returned Number with
        // its standard xxxValue conversion.
        Object value = getObject(columnIndex);
        if (value == null) {
            // SQL NULL reads as 0, and wasNull() still tells it apart from a real zero.
            return Integer.valueOf(0);
        }
        if (value instanceof Number) {
            // Numbers from the server are returned as they are, so the getter's narrowing applies:
            // a DOUBLE 3.9 read by getInt gives 3.
            return (Number) value;
        }
        if (value instanceof Boolean) {
            // BIT values read as 1 for true and 0 for false.
            return Integer.valueOf(((Boolean) value).booleanValue() ? 1 : 0);
        }
        try {
            // Anything else is parsed as decimal text after trimming, so " 12.50 " becomes 12.50;
            // BigDecimal keeps full precision until the getter narrows it.
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            // Non-numeric text such as "abc" fails here, with the value and column in the message.
            throw new JdbcException("Cannot convert " + value + " (column " + columnIndex + ") to a number");
        }
    }

    public byte getByte(int columnIndex) throws JdbcException {
        // Narrowing wraps without error: getByte on 200 gives -56, and getShort on 70000 gives
        // 4464.
        return getNumber(columnIndex).byteValue();
    }

    public short getShort(int columnIndex) throws JdbcException {
        return getNumber(columnIndex).shortValue();
    }

    public int getInt(int columnIndex) throws JdbcException {
        return getNumber(columnIndex).intValue();
    }

    public long getLong(int columnIndex) throws JdbcException {
        // Decimal values lose their fraction: text "12.9" parsed to BigDecimal gives 12 from
        // getLong.
        return getNumber(columnIndex).longValue();
    }

    public float getFloat(int columnIndex) throws JdbcException {
        return getNumber(columnIndex).floatValue();
    }

    public double getDouble(int columnIndex) throws JdbcException {
        // Decimal text rounds to the nearest double, so digits beyond double precision are lost.
        return getNumber(columnIndex).doubleValue();
    }

    public boolean getBoolean(int columnIndex) throws JdbcException {
        Object value = getObject(columnIndex);
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            // Any nonzero number counts as true: 0.5 is true, and 0 or 0.0 is false.
            return ((Number) value).doubleValue() != 0;
        }
        // Text is true only when it equals "true", ignoring case, after trimming. "yes", the text
        // "1" and SQL NULL all give false.
        return value != null && Boolean.valueOf(value.toString().trim()).booleanValue();
    }

    public Date getDate(int columnIndex) throws JdbcException {
        Object value = getObject(columnIndex);
        // A null or an existing java.sql.Date is returned as it is.
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        // Other java.util.Date values, a Timestamp among them, keep their millisecond instant but
        // become a java.sql.Date.
        if (value instanceof java.util.Date) {
            return new Date(((java.util.Date) value).getTime());
        }
        try {
            // Text must be in the yyyy-[m]m-[d]d form Date.valueOf accepts after trimming;
            // anything else is reported with the column.
            return Date.valueOf(value.toString().trim());
        } catch (IllegalArgumentException e) {
            throw new JdbcException("Bad format for Date '" + value + "' in column " + columnIndex);
        }
    }

    public Time getTime(int columnIndex) throws JdbcException {
        Object value = getObject(columnIndex);
        if (value == null || value instanceof Time) {
            return (Time) value;
        }
        // Timestamps and other java.util.Date values keep their instant when turned into a Time.
        if (value instanceof java.util.Date) {
            return new Time(((java.util.Date) value).getTime());
        }
        try {
            // Text must be in the hh:mm:ss form Time.valueOf accepts after trimming; anything else
            // is reported with the column.
            return Time.valueOf(value.toString().trim());
        } catch (IllegalArgumentException e) {
            throw new JdbcException("Bad format for Time '" + value + "' in column " + columnIndex);
        }
    }

    /** The bytes of a BLOB column. */
    public byte[] getBytes(int columnIndex) throws JdbcException {
        Object value = getObject(columnIndex);
        // Only byte arrays and SQL NULL pass; the stream and Blob getters below rely on this
        // method for their check.
        if (value == null || value instanceof byte[]) {
            return (byte[]) value;
        }
        // Any other value is refused rather than converted, with the column's JDBC type code in
        // the message; columnIndex - 1 turns the 1-based index into an array position.
        throw new JdbcNotAllowedException("getBytes on a column of type " + rs.getColumns()[columnIndex - 1].columnType);
    }

    public InputStream getBinaryStream(int columnIndex) throws JdbcException {
        byte[] bytes = getBytes(columnIndex);
        // SQL NULL gives a null stream rather than an empty one.
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    public Blob getBlob(int columnIndex) throws JdbcException {
        byte[] bytes = getBytes(columnIndex);
        try {
            // SerialBlob holds the bytes in memory, detached from the cursor, so it stays readable
            // after next() moves on.
            return bytes == null ? null : new SerialBlob(bytes);
        } catch (SQLException e) {
            // SerialBlob's SQLException is rewrapped so this method keeps to JdbcException, with
            // the original as the cause.
            throw (JdbcException) new JdbcException(e.getMessage()).initCause(e);
        }
    }

    public InputStream getAsciiStream(int columnIndex) throws JdbcException {
        throw new JdbcNotImplementedException("getAsciiStream");
    }

    public InputStream getUnicodeStream(int columnIndex) throws JdbcException {
        throw new JdbcNotImplementedException("getUnicodeStream");
    }

    public String getNString(int columnIndex) throws JdbcException {
        // The national-character getters reuse the plain string and character readers unchanged.
        return getString(columnIndex);
    }

    public String getNString(String columnLabel) throws JdbcException {
        return getString(columnLabel);
    }

    public Reader getNCharacterStream(int columnIndex) throws JdbcException {
        return getCharacterStream(columnIndex);
    }

    public Reader getNCharacterStream(String columnLabel) throws JdbcException {
        return getCharacterStream(columnLabel);
    }

    // JDBC 4 methods, not implemented.

    public NClob getNClob(int columnIndex) throws SQLException {
        // NClob, RowId and SQLXML reads and all stream, LOB and national updates fail with
        // JdbcNotImplementedException naming the method.
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public NClob getNClob(String columnLabel) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public RowId getRowId(int columnIndex) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public RowId getRowId(String columnLabel) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateBlob(int columnIndex, InputStream x) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateBlob(String columnLabel, InputStream x) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateClob(int columnIndex, Reader x) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateClob(String columnLabel, Reader x) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateNClob(int columnIndex, NClob x) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateNClob(String columnLabel, NClob x) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateNClob(int columnIndex, Reader x) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateNClob(String columnLabel, Reader x) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateNString(int columnIndex, String x) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateNString(String columnLabel, String x) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }
}
