/*
 * Serves an in-memory table of strings through the read-only JDBC ResultSet interface. A cursor
 * starts before the first row and next() moves it forward. Each typed getter reads the cell
 * through getString, which records nullness for wasNull, and then converts the text with a
 * wrapper-class or java.sql parser, turning parse failures into JdbcException. Column types matter
 * only to the byte, short and int getters, where a BIT column is read as a boolean and turned into
 * 1 or 0. Metadata is built once from the name and type arrays, and the stream, blob and JDBC 4
 * methods throw instead of acting.
 */
package com.torvevia.datafederator.server.util.jdbc;

import com.torvevia.datafederator.common.ExceptionHelper;
import com.torvevia.datafederator.common.JdbcException;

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
import java.sql.Types;

/**
 * ResultSet implementation that cannot modify data. All values are held as strings.
 * 
 * Column names are needed when using the "findColumn(String)" method. BLOB and stream values are not
 * accepted.
 */
public class GenericResultSet extends AbstractResultSet {
    // null value allowed
    protected String[] columnNames;
    // null value allowed
    protected int[] columnTypes;
    /**
     * Rows indexed by currentRowIndex, each an array of cell text where a null cell stands for SQL
     * NULL; getString checks the column index against the current row's own length, so rows are
     * not forced to share one width.
     */
    private String[][] data;
    /**
     * Zero-based position of the cursor, -1 before the first next(); getRow reports it plus one.
     */
    private int currentRowIndex;
    /**
     * Overwritten by every getString call, so it reflects the last cell read by any getter that
     * goes through getString.
     */
    private boolean wasNull;
    /**
     * Built on the first getMetaData call and then reused, so it keeps the name and type arrays
     * that were set at that moment.
     */
    private GenericResultSetMetaData resultSetMetaData;

    /**
     * Set only by the four-argument constructor and by createEmptyResultSet(Statement); otherwise
     * getStatement returns null.
     */
    private Statement statement = null;

    /**
     * The three arrays are kept as given, not copied, so later changes to them by the caller show
     * through this result set.
     */
    public GenericResultSet(String[] columnNames, int[] columnTypes, String[][] data) {

        this.columnNames = columnNames;
        this.columnTypes = columnTypes;
        this.data = data;
        // Starting at -1 makes the first next() land on row 0.
        currentRowIndex = -1;
    }

    /**
     * Delegates the array setup and cursor reset to the three-argument constructor, then records
     * the statement for getStatement.
     */
    public GenericResultSet(String[] columnNames, int[] columnTypes, String[][] data, Statement statement) {
        this(columnNames, columnTypes, data);
        this.statement = statement;
    }

    /**
     * Copy constructor: columns are copied by reference, not by value.
     * 
     * @param genResSet
     *            the resultSet to copy
     * 
     */
    public GenericResultSet(GenericResultSet genResSet) {
        // With a null source the arrays stay null. The copy shares the source's arrays but not its
        // cursor, wasNull flag, cached metadata or statement, which stays null.
        if (genResSet != null) {
            this.columnNames = genResSet.columnNames;
            this.columnTypes = genResSet.columnTypes;
            this.data = genResSet.data;
        }
        // The copy gets its own cursor before the first row, whatever position the source had
        // reached.
        currentRowIndex = -1;
    }

    /**
     * API user friendly syntax.
     * 
     * @return an empty ResultSet.
     */
    public static ResultSet createEmptyResultSet() {
        // Zero columns and zero rows, so the first next() already returns false.
        return new GenericResultSet(new String[0], new int[0], new String[0][0]);
    }

    /**
     * API user friendly syntax.
     * 
     * @return an empty ResultSet.
     */
    public static ResultSet createEmptyResultSet(Statement statement) {
        // Same empty table as above, but getStatement returns the given statement.
        return new GenericResultSet(new String[0], new int[0], new String[0][0], statement);
    }

    /**
     * Navigates the result set to the next row.
     * 
     * @see java.sql.ResultSet#next()
     */
    @Override
    public boolean next() {
        // Pre-increment, then compare. With two rows, the calls return true (index 0), true (1),
        // false (2); further calls keep raising the index and keep returning false, and getRow
        // follows the index.
        return ++currentRowIndex < data.length;
    }

    @Override
    public void close() {
        // Only the array references are dropped; the statement and any metadata already built stay
        // referenced.
        columnNames = null;
        columnTypes = null;
        data = (String[][]) null;
    }

    /**
     * @see java.sql.ResultSet#wasNull()
     */
    @Override
    public boolean wasNull() {
        return wasNull;
    }

    private boolean isOpened() {
        return true;
    }

    /**
     * @see java.sql.ResultSet#getString(int)
     */
    @Override
    public String getString(int columnIndex) throws JdbcException {
        // Column indexes are one-based. For a row of three cells, index 3 reads cell 2, while 0 or
        // 4 throws. The row index is not checked here, so the cursor must sit on a row that next()
        // reported as present.
        if ((columnIndex > data[currentRowIndex].length) || (columnIndex < 1)) {
            throw new JdbcException("Column " + columnIndex + " out of range");
        }
        String s = data[currentRowIndex][columnIndex - 1];
        // This is the single place wasNull is set, which is why every typed getter reads its cell
        // through this method.
        wasNull = s == null;
        return s;
    }

    /**
     * Reads a boolean value from the result set. Only the string "true" (ignoring case) is read as
     * True.
     * 
     * @see java.sql.ResultSet#getBoolean(int)
     */
    @Override
    public boolean getBoolean(int columnIndex) throws JdbcException {
        // Boolean.valueOf(null) is false, so a null cell reads as false with wasNull true; text
        // such as "1" or "yes" also reads as false.
        return Boolean.valueOf(getString(columnIndex)).booleanValue();
    }

    /**
     * @see java.sql.ResultSet#getByte(int)
     */
    @Override
    public byte getByte(int columnIndex) throws JdbcException {
        byte result;
        String s = getString(columnIndex);
        // A null cell gives 0, and the caller tells it apart from a real zero through wasNull,
        // which getString has already set.
        if (s == null) {
            result = 0;
        } else if (columnTypes[columnIndex - 1] == Types.BIT) {
            boolean b = Boolean.valueOf(s);
            if (b) {
                result = 1;
            } else {
                result = 0;
            }
        } else {
            try {
                // Decimal text in the range -128 to 127 is accepted, so "200" raises
                // NumberFormatException. The rethrown message shows the zero-based row index after
                // "line" and the one-based column.
                result = Byte.valueOf(s).byteValue();
            } catch (NumberFormatException nfe) {
                throw new JdbcException("Cannot convert " + s + " (line " + currentRowIndex + ", column "
                        + columnIndex + ") to byte");
            }
        }
        return result;
    }

    /**
     * @see java.sql.ResultSet#getShort(int)
     */
    @Override
    public short getShort(int columnIndex) throws JdbcException {
        // Same steps as getByte, with the parse range -32768 to 32767.
        short result;
        String s = getString(columnIndex);
        if (s == null) {
            result = 0;
        } else if (columnTypes[columnIndex - 1] == Types.BIT) {
            boolean b = Boolean.valueOf(s);
            if (b) {
                result = 1;
            } else {
                result = 0;
            }
        } else {
            try {
                result = Short.valueOf(s).shortValue();
            } catch (NumberFormatException nfe) {
                throw new JdbcException("Cannot convert " + s + " (line " + currentRowIndex + ", column "
                        + columnIndex + ") to short");
            }
        }
        return result;
    }

    /**
     * @see java.sql.ResultSet#getInt(int)
     */
    @Override
    public int getInt(int columnIndex) throws JdbcException {
        // Same steps as getByte, with int range; a BIT column again yields 1 only for "true" in
        // any case.
        int result;
        String s = getString(columnIndex);
        if (s == null) {
            result = 0;
        } else if (columnTypes[columnIndex - 1] == Types.BIT) {
            boolean b = Boolean.valueOf(s);
            if (b) {
                result = 1;
            } else {
                result = 0;
            }
        } else {
            try {
                result = Integer.valueOf(s).intValue();
            } catch (NumberFormatException nfe) {
                throw new JdbcException("Cannot convert " + s + " (line " + currentRowIndex + ", column "
                        + columnIndex + ") to int");
            }
        }
        return result;
    }

    /**
     * @see java.sql.ResultSet#getLong(int)
     */
    @Override
    public long getLong(int columnIndex) throws JdbcException {
        // There is no BIT branch here, so "true" in a BIT column fails to parse and throws, where
        // getInt would return 1.
        long result;
        String s = getString(columnIndex);
        if (s == null) {
            result = 0;
        } else {
            try {
                result = Long.valueOf(s).longValue();
            } catch (NumberFormatException nfe) {
                throw new JdbcException("Cannot convert " + s + " (line " + currentRowIndex + ", column "
                        + columnIndex + ") to long");
            }
        }
        return result;
    }

    /**
     * @see java.sql.ResultSet#getFloat(int)
     */
    @Override
    public float getFloat(int columnIndex) throws JdbcException {
        float result;
        String s = getString(columnIndex);
        if (s == null) {
            result = 0;
        } else {
            try {
                // Float.valueOf trims surrounding whitespace and accepts forms such as "1e3" and
                // "NaN"; values too large for float become infinity rather than failing.
                result = Float.valueOf(s).floatValue();
            } catch (NumberFormatException nfe) {
                throw new JdbcException("Cannot convert " + s + " (line " + currentRowIndex + ", column "
                        + columnIndex + ") to float");
            }
        }
        return result;
    }

    /**
     * @see java.sql.ResultSet#getDouble(int)
     */
    @Override
    public double getDouble(int columnIndex) throws JdbcException {
        double result;
        String s = getString(columnIndex);
        if (s == null) {
            result = 0;
        } else {
            try {
                // Same parsing rules as getFloat, at double precision.
                result = Double.valueOf(s).doubleValue();
            } catch (NumberFormatException nfe) {
                throw new JdbcException("Cannot convert " + s + " (line " + currentRowIndex + ", column "
                        + columnIndex + ") to double");
            }
        }
        return result;
    }

    /**
     * @see java.sql.ResultSet#getBigDecimal(int,int)
     */
    @Override
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws JdbcException {
        // Reuses the one-argument getter, so a null cell returns null and an empty string becomes
        // zero before the scale is applied.
        BigDecimal bigDecimalVal = getBigDecimal(columnIndex);
        if (bigDecimalVal == null)
            return null;
        try {
            // setScale without a rounding mode throws ArithmeticException when digits would be
            // lost: "1.2" at scale 3 gives 1.200, but "1.25" at scale 1 throws.
            return bigDecimalVal.setScale(scale);
        } catch (ArithmeticException ex) {
            throw new JdbcException("Bad format for BigDecimal '" + bigDecimalVal + "' in column "
                    + columnIndex + ": " + ex.getMessage());
        }
    }

    /**
     * @see java.sql.ResultSet#getBytes(int)
     */
    @Override
    public byte[] getBytes(int columnIndex) throws JdbcNotAllowedException {
        // Byte access is refused outright, since every cell is held as text.
        throw new JdbcNotAllowedException("getBytes"); //$JL-EXC$
    }

    /**
     * @see java.sql.ResultSet#getDate(int)
     */
    @Override
    public Date getDate(int columnIndex) throws JdbcException {
        String s = getString(columnIndex);
        if (s == null)
            return null;
        try {
            // Date.valueOf accepts only the yyyy-[m]m-[d]d form; any other layout raises
            // IllegalArgumentException, which is rewrapped with the cell text and column.
            return Date.valueOf(s);
        } catch (IllegalArgumentException iae) {
            throw new JdbcException("Bad format for Date '" + s + "' in column " + columnIndex + ": "
                    + iae.getMessage());
        }
    }

    /**
     * @see java.sql.ResultSet#getTime(int)
     */
    @Override
    public Time getTime(int columnIndex) throws JdbcException {
        String s = getString(columnIndex);
        if (s == null)
            return null;
        try {
            // Time.valueOf expects hh:mm:ss; a value with fractional seconds or a date part fails.
            return Time.valueOf(s);
        } catch (IllegalArgumentException iae) {
            throw new JdbcException("Bad format for Time '" + s + "' in column " + columnIndex + ": "
                    + iae.getMessage());
        }
    }

    /**
     * @see java.sql.ResultSet#getTimestamp(int)
     */
    @Override
    public Timestamp getTimestamp(int columnIndex) throws JdbcException {
        String s = getString(columnIndex);
        if (s == null)
            return null;
        try {
            // Timestamp.valueOf needs both a date and a time part, yyyy-[m]m-[d]d hh:mm:ss[.f...],
            // so a date-only string fails here.
            return Timestamp.valueOf(s);
        } catch (IllegalArgumentException iae) {
            throw new JdbcException("Bad format for Timestamp '" + s + "' in column " + columnIndex + ": "
                    + iae.getMessage());
        }
    }

    /**
     * @see java.sql.ResultSet#getAsciiStream(int)
     */
    @Override
    public InputStream getAsciiStream(int columnIndex) throws JdbcNotAllowedException {
        // All stream getters and getBlob refuse with JdbcNotAllowedException, as the class comment
        // states.
        throw new JdbcNotAllowedException("getAsciiStream"); //$JL-EXC$
    }

    /**
     * @see java.sql.ResultSet#getUnicodeStream(int)
     */
    @Override
    public InputStream getUnicodeStream(int columnIndex) throws JdbcNotAllowedException {
        throw new JdbcNotAllowedException("getUnicodeStream");
    }

    /**
     * @see java.sql.ResultSet#getBinaryStream(int)
     */
    @Override
    public InputStream getBinaryStream(int columnIndex) throws JdbcNotAllowedException {
        throw new JdbcNotAllowedException("getBinaryStream");
    }

    /**
     * @see java.sql.ResultSet#getBlob(int)
     */
    @Override
    public Blob getBlob(int columnIndex) throws JdbcNotAllowedException {
        throw new JdbcNotAllowedException("getBlob");
    }

    /**
     * @see java.sql.ResultSet#getMetaData()
     */
    @Override
    public ResultSetMetaData getMetaData() throws JdbcException {
        // Built lazily from whatever the arrays hold at the first call; later calls return the
        // same object.
        if (resultSetMetaData == null) {
            resultSetMetaData = new GenericResultSetMetaData(this.columnNames, this.columnTypes);
        }
        return resultSetMetaData;
    }

    /**
     * @see java.sql.ResultSet#getObject(int)
     */
    @Override
    public Object getObject(int columnIndex) throws JdbcException {
        // Returns the raw text regardless of the declared column type, so a numeric column still
        // yields a String.
        return getString(columnIndex);
    }

    /**
     * @see java.sql.ResultSet#findColumn(String)
     */
    @Override
    public int findColumn(String columnName) throws JdbcException {
        // Case-insensitive linear scan where the first match wins. With names {"ID", "Name",
        // "id"}, findColumn("id") returns 1. This is the only member that needs columnNames.
        for (int i = 0; i < columnNames.length; i++) {
            if (columnName.equalsIgnoreCase(columnNames[i])) {
                return i + 1;
            }
        }
        throw new JdbcException("Column " + columnName + " not found");
    }

    /**
     * @see java.sql.ResultSet#getBigDecimal(int)
     * @throws JdbcException
     */
    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws JdbcException {
        BigDecimal result;
        String s = getString(columnIndex);
        if (s == null) {
            result = null;
        } else {
            try {
                if ((s != null) && (s.length() == 0)) {
                    // A length-zero BigDecimal is not valid, so rather than crash
                    // we'll just set it to zero.
                    result = new BigDecimal(0);
                } else {
                    // BigDecimal(String) accepts no surrounding whitespace, so " 1" throws here
                    // although getDouble would accept it.
                    result = new BigDecimal(s);
                }
            } catch (NumberFormatException ex) {
                throw new JdbcException("Bad format for BigDecimal '" + s + "' in column " + columnIndex
                        + ": " + ex.getMessage());
            }
        }
        return result;
    }

    /**
     * @see java.sql.ResultSet#getRow()
     */
    @Override
    public int getRow() {
        // One-based, so this is 0 before the first next() and 1 on the first row.
        return currentRowIndex + 1;
    }

    /**
     * @see java.sql.ResultSet#getStatement()
     */
    @Override
    public Statement getStatement() throws JdbcException {
        // Null unless a statement was supplied at construction.
        return statement;
    }

    /*
     * JDBC 4 methods, not implemented.
     */

    @Override
    public int getHoldability() throws SQLException {
        // Each method from here to the end throws JdbcNotImplementedException carrying the value
        // of ExceptionHelper.getMethodName().
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public String getNString(int columnIndex) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public String getNString(String columnLabel) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public RowId getRowId(int columnIndex) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public RowId getRowId(String columnLabel) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public java.sql.SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public java.sql.SQLXML getSQLXML(String columnLabel) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public boolean isClosed() throws SQLException {
        // Throws rather than answering, so callers cannot check whether close() has run through
        // this method.
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream inputStream) throws SQLException {
        // Every update method throws, which keeps the table read-only; none of them touches data.
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream inputStream) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream inputStream, long length) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream inputStream, long length)
            throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream inputStream) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream inputStream) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream inputStream, long length)
            throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream inputStream, long length)
            throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader reader) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateClob(int columnIndex, Reader reader) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateClob(String columnLabel, Reader reader) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateNString(int columnIndex, String string) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateNString(String columnLabel, String string) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateRowId(int columnIndex, RowId rowId) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateRowId(String columnLabel, RowId rowId) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateSQLXML(int columnIndex, java.sql.SQLXML sqlxml) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public void updateSQLXML(String columnLabel, java.sql.SQLXML sqlxml) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Throws instead of returning false, so generic code that probes for wrapped interfaces
        // gets an exception from this class.
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName()); //$JL-EXC$
    }

}
