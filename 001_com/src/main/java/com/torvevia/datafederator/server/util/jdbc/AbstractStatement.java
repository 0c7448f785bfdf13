/*
 * Gives default behaviour for a forward-only, read-only statement, and a subclass must supply only
 * execute(String). The execute overloads that take generated-key or column arguments drop those
 * arguments and call it. Size, row and timeout limits accept only 0, while batch, update and typed
 * parameter setter calls throw not-implemented exceptions. Both setObject forms route a value to
 * the typed setters, either by its Java class or by a requested SQL type code. A subclass that
 * overrides a few setters therefore gets setObject support for those types as well.
 */
package com.torvevia.datafederator.server.util.jdbc;

import com.torvevia.datafederator.common.JdbcException;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/*
 * An abstract class that implements most methods that are common to
 * statements.
 *
 * As a general rule, try to implement a meaningful response for a
 * minimal set of methods (such as 'execute'), and if the others
 * make sense only for specific subclasses, don't implement them.
 */
public abstract class AbstractStatement {


    //- Execute Statement ---------------------------------------------------

    public abstract boolean execute(String sql) throws JdbcException;

    public int executeUpdate(String sql) throws JdbcException {
        throw new JdbcNotImplementedException("executeUpdate");
    }

    //--Warnings------------------------------------------------------------

    public SQLWarning getWarnings() {
        // Null means no warnings are pending, which is why clearWarnings has nothing to clear.
        return null;
    }

    public void clearWarnings() {
    }

    //--Max Field Size------------------------------------------------------

    public int getMaxFieldSize() {
        // Zero means no limit on column value size, and it is the only value setMaxFieldSize
        // accepts.
        return 0;
    }

    public void setMaxFieldSize(int max) throws JdbcException {
        // Negative values are rejected as invalid and positive ones as unsupported, so
        // setMaxFieldSize(0) returns quietly while setMaxFieldSize(100) throws.
        if (max < 0)
            throw new JdbcException("MaxFieldSize should be non-negative");
        else if (max != 0)
            throw new JdbcNotImplementedException("setMaxFieldSize (with max != 0)");
    }

    //--Max Rows------------------------------------------------------------

    public int getMaxRows() {
        // Zero means no row limit.
        return 0;
    }

    public void setMaxRows(int max) throws JdbcException {
        // Same checks as setMaxFieldSize: -1 gives the plain JdbcException, 0 is accepted and 500
        // throws not-implemented.
        if (max < 0)
            throw new JdbcException("MaxRows should be non-negative");
        if (max != 0)
            throw new JdbcNotImplementedException("setMaxRows (with max != 0)");
    }

    /**
     * The flag is ignored, so a call with either true or false changes nothing.
     */
    public void setEscapeProcessing(boolean enable) {
    }

    //--Query Timeout-------------------------------------------------------

    public int getQueryTimeout() {
        // Zero means no timeout, the only value setQueryTimeout accepts.
        return 0;
    }

    public void setQueryTimeout(int seconds) throws JdbcException {
        // A timeout of -5 throws the plain JdbcException, 30 throws not-implemented, and 0 is
        // accepted.
        if (seconds < 0)
            throw new JdbcException("QueryTimeout should be non-negative");
        else if (seconds != 0)
            throw new JdbcNotImplementedException("setQueryTimeout (with timeout != 0)");
    }

    //- Cursor Name
    public void setCursorName(String name) {
    }

    //- Update Count
    public int getUpdateCount() {
        // In JDBC, -1 tells the caller that the current result is a result set or that no results
        // remain, so no update count is ever reported by default.
        return -1;
    }

    //- Auto Generated Keys

    /**
     * Returns an empty result set; subclasses override this when the target
     * supports auto-generated keys.
     * @return the set of generated keys
     * @throws JdbcException
     */
    public ResultSet getGeneratedKeys() throws JdbcException {
        // This class does not itself implement java.sql.Statement, so the cast only succeeds when
        // the concrete subclass does; the empty result set is built against that statement.
        return GenericResultSet.createEmptyResultSet((Statement)this);
    }

    //- Fetch Direction & Size
    public void setFetchDirection(int direction) throws JdbcException {
        // Only forward fetching is allowed, which matches the forward-only result set type
        // reported further down.
        if (direction != ResultSet.FETCH_FORWARD)
            throw new JdbcNotAllowedException("Illegal value for fetch direction");
    }
    public int getFetchDirection() throws JdbcException {
        return ResultSet.FETCH_FORWARD;
    }

    public void setFetchSize(int rows) throws JdbcException {
        // Any non-negative size is accepted but not stored, so getFetchSize keeps returning 0,
        // which in JDBC means no fetch-size hint.
        if (rows < 0)
            throw new JdbcException("FetchSize should be non-negative");
    }
    public int getFetchSize() throws JdbcException {
        return 0;
    }

    //- Result Set Concurrency
    public int getResultSetConcurrency() throws JdbcException {
        return ResultSet.CONCUR_READ_ONLY;
    }

    //- Result Set Type
    public int getResultSetType() throws JdbcException {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    //- Batch updates
    public void addBatch(String sql) throws JdbcException {
        throw new JdbcNotImplementedException("addBatch");
    }
    public void clearBatch() throws JdbcException {
        throw new JdbcNotImplementedException("clearBatch");
    }
    public int[] executeBatch() throws JdbcException {
        throw new JdbcNotImplementedException("executeBatch");
    }

    //------------------- JDBC 3.0 ------------------------

    public boolean execute(String sql, int autoGeneratedKeys) throws JdbcException {
        // The generated-keys flag is dropped and the call behaves exactly like execute(sql), so
        // getGeneratedKeys still returns the empty set unless a subclass overrides it.
        return execute(sql);
    }

    public boolean execute(String sql, int columnIndexes[]) throws JdbcException {
        // The requested key column indexes are ignored and only the SQL text reaches the subclass;
        // the column-name overload below does the same.
        return execute(sql);
    }

    public boolean execute(String sql, String columnNames[]) throws JdbcException {
        return execute(sql);
    }

    public int executeUpdate(String sql, int autoGeneratedKeys) throws JdbcException {
       throw new JdbcNotImplementedException();
    }

    public int executeUpdate(String sql, int columnIndexes[]) throws JdbcException {
        throw new JdbcNotImplementedException();
    }

    public int executeUpdate(String sql, String columnNames[]) throws JdbcException {
        throw new JdbcNotImplementedException();
    }

    public int getResultSetHoldability() throws JdbcException {
        // Cursors are reported as staying open across commits.
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    //- Execute Statement ---------------------------------------------------

    public int executeUpdate() throws JdbcException {
        throw new JdbcNotImplementedException("executeUpdate");
    }

    //- Input parameters ----------------------------------------------------
    //   Will be implemented by a subclass

    public void setNull(int parameterIndex, int sqlType) throws JdbcException {
        // Each typed setter below throws until a subclass overrides it. setObject calls setNull,
        // setByte, setShort, setInt, setFloat, setDouble, setBigDecimal, setBoolean, setString,
        // setDate, setTime and setTimestamp, so overriding these is what makes setObject work for
        // the matching types.
        throw new JdbcNotImplementedException();
    }

    public void setBoolean(int parameterIndex, boolean x) throws JdbcException {
        throw new JdbcNotImplementedException();
    }

    public void setByte(int parameterIndex, byte x) throws JdbcException {
        throw new JdbcNotImplementedException();
    }

    public void setShort(int parameterIndex, short x) throws JdbcException {
        throw new JdbcNotImplementedException();
    }

    public void setInt(int parameterIndex, int x) throws JdbcException {
        throw new JdbcNotImplementedException();
    }

    public void setFloat(int parameterIndex, float x) throws JdbcException {
        throw new JdbcNotImplementedException();
    }

    public void setDouble(int parameterIndex, double x) throws JdbcException {
        throw new JdbcNotImplementedException();
    }

    public void setBigDecimal(int parameterIndex, BigDecimal x) throws JdbcException {
        throw new JdbcNotImplementedException();
    }

    public void setString(int parameterIndex, String x) throws JdbcException {
        throw new JdbcNotImplementedException();
    }

    public void setDate(int parameterIndex, Date x) throws JdbcException {
        throw new JdbcNotImplementedException();
    }

    public void setTime(int parameterIndex, Time x) throws JdbcException {
        throw new JdbcNotImplementedException();
    }

    public void setTimestamp(int parameterIndex, Timestamp x) throws JdbcException {
        throw new JdbcNotImplementedException();
    }

    /**
     * Neither setObject form calls setLong. A Long passed without a target type is rejected, and
     * with an integer target type it goes through setInt.
     */
    public void setLong(int parameterIndex, long x) throws JdbcException {
        throw new JdbcNotImplementedException("setLong");
    }

    public void setBytes(int parameterIndex, byte x[]) throws JdbcException {
        throw new JdbcNotImplementedException("setBytes");
    }

    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws JdbcException {
        throw new JdbcNotImplementedException("setAsciiStream");
    }

    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws JdbcException {
        throw new JdbcNotImplementedException("setUnicodeStream");
    }

    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws JdbcException {
        throw new JdbcNotImplementedException("setBinaryStream");
    }

    public void addBatch() throws JdbcException {
        throw new JdbcNotImplementedException("addBatch");
    }

    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws JdbcException {
        throw new JdbcNotImplementedException("setCharacterStream");
    }

    public void setRef(int parameterIndex, Ref x) throws JdbcException {
        throw new JdbcNotImplementedException("setRef");
    }

    public void setBlob(int parameterIndex, Blob x) throws JdbcException {
        throw new JdbcNotImplementedException("setBlob");
    }

    public void setClob(int parameterIndex, Clob x) throws JdbcException {
        throw new JdbcNotImplementedException("setClob");
    }

    public void setArray(int parameterIndex, Array x) throws JdbcException {
        throw new JdbcNotImplementedException("setArray");
    }

    public void setDate(int parameterIndex, Date x, Calendar cal) throws JdbcException {
        throw new JdbcNotImplementedException("setDate");
    }

    public void setTime(int parameterIndex, Time x, Calendar cal) throws JdbcException {
        throw new JdbcNotImplementedException("setTime");
    }

    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws JdbcException {
        throw new JdbcNotImplementedException("setTimestamp");
    }

    public void setObject(int parameterIndex, Object x) throws JdbcException {
        // With no target SQL type known here, a null value is bound with the generic Types.NULL
        // code.
        if (x == null) {
            setNull(parameterIndex, Types.NULL);
        } else if (x instanceof Byte) {
            setByte(parameterIndex, ((Byte) x).byteValue());
        } else if (x instanceof Short) {
            setShort(parameterIndex, ((Short) x).shortValue());
        } else if (x instanceof Integer) {
            setInt(parameterIndex, ((Integer) x).intValue());
        } else if (x instanceof Float) {
            setFloat(parameterIndex, ((Float) x).floatValue());
        } else if (x instanceof Double) {
            setDouble(parameterIndex, ((Double) x).doubleValue());
        } else if (x instanceof BigDecimal) {
            setBigDecimal(parameterIndex, (BigDecimal) x);
        } else if (x instanceof Boolean) {
            setBoolean(parameterIndex, ((Boolean) x).booleanValue());
        } else if (x instanceof String) {
            setString(parameterIndex, (String) x);
        } else if (x instanceof Date) {
            setDate(parameterIndex, (Date) x);
        } else if (x instanceof Time) {
            setTime(parameterIndex, (Time) x);
        } else if (x instanceof Timestamp) {
            setTimestamp(parameterIndex, (Timestamp) x);
        } else {
            // Any other class, for example Long, Character or byte[], ends up here.
            throw new JdbcNotImplementedException("setObject(int, Object) with " +
                    "this type of object");
        }
    }
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws JdbcException {
        // Scale defaults to 0, and the four-argument form does not read scale when it picks or
        // converts the value.
        setObject(parameterIndex, x, targetSqlType, 0);
    }
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws JdbcException {
        if (x == null) {
            // For null, the caller's target type is passed on, so setNull sees for example
            // Types.INTEGER rather than Types.NULL.
            setNull(parameterIndex, targetSqlType);
        } else {
            try {
                switch (targetSqlType) {
                    case Types.BOOLEAN:
                    case Types.BIT:
                        // A String becomes true only when it equals "true" ignoring case, so "yes"
                        // or "1" give false. BigDecimal and other numbers are true when non-zero,
                        // so 0.0 gives false and 2 gives true. Any other class fails the Number
                        // cast and is rewrapped below.
                        if (x instanceof Boolean) {
                            setBoolean(parameterIndex, ((Boolean) x).booleanValue());
                        } else if (x instanceof String) {
                            setBoolean(parameterIndex, Boolean.valueOf((String) x).booleanValue());
                        } else if (x instanceof BigDecimal) {
                            setBoolean(parameterIndex, ((BigDecimal) x).signum() != 0);
                        } else {
                            setBoolean(parameterIndex, ((Number) x).doubleValue() != 0);
                        }
                        break;
                    case Types.CHAR:
                    case Types.VARCHAR:
                    case Types.LONGVARCHAR:
                        // Any object is converted through toString, so the Integer 42 is bound as
                        // the string "42".
                        setString(parameterIndex, x.toString());
                        break;
                    case Types.SMALLINT:
                    case Types.INTEGER:
                    case Types.TINYINT:
                        // Booleans map to 1 or 0, strings are parsed as decimal ints, and numbers
                        // are narrowed by intValue, which drops the fraction: a BigDecimal 3.9
                        // becomes 3. The string "3.9", however, throws NumberFormatException,
                        // which is turned into a JdbcException below.
                        if (x instanceof Boolean) {
                            setInt(parameterIndex, ((Boolean) x).booleanValue() ? 1 : 0);
                        } else if (x instanceof String) {
                            setInt(parameterIndex, Integer.valueOf((String) x).intValue());
                        } else if (x instanceof BigDecimal) {
                            setInt(parameterIndex, ((BigDecimal) x).intValue());
                        } else {
                            setInt(parameterIndex, ((Number) x).intValue());
                        }
                        break;
                    case Types.DECIMAL:
                    case Types.NUMERIC:
                        // Booleans become BigDecimal 1 or 0 and strings keep their exact decimal
                        // text. Other numbers go through double first, so a Long above 2^53 can
                        // lose digits and a Float 0.1 becomes 0.100000001490116119384765625.
                        if (x instanceof Boolean) {
                            setBigDecimal(parameterIndex,
                                new BigDecimal(((Boolean) x).booleanValue() ? 1.0 : 0.0));
                        } else if (x instanceof String) {
                            setBigDecimal(parameterIndex, new BigDecimal(x.toString()));
                        } else if (x instanceof BigDecimal) {
                            setBigDecimal(parameterIndex, (BigDecimal) x);
                        } else {
                            setBigDecimal(parameterIndex,
                                new BigDecimal(((Number) x).doubleValue()));
                        }
                        break;
                    case Types.FLOAT:
                    case Types.REAL:
                    case Types.DOUBLE:
                        // Booleans become 1.0 or 0.0 and strings are parsed by Double.valueOf, so
                        // "1e3" gives 1000.0.
                        if (x instanceof Boolean) {
                            setDouble(parameterIndex,
                                ((Boolean) x).booleanValue() ? 1 : 0);
                        } else if (x instanceof String) {
                            setDouble(parameterIndex,
                                Double.valueOf((String) x).doubleValue());
                        } else if (x instanceof BigDecimal) {
                            setDouble(parameterIndex, ((BigDecimal) x).doubleValue());
                        } else {
                            setDouble(parameterIndex, ((Number) x).doubleValue());
                        }
                        break;
                    case Types.DATE:
                        // Other objects are converted through their string form, which
                        // Date.valueOf accepts only as year-month-day digits separated by hyphens;
                        // anything else throws IllegalArgumentException.
                        if (x instanceof Date) {
                            setDate(parameterIndex, (Date) x);
                        } else {
                            setDate(parameterIndex, Date.valueOf(x.toString()));
                        }
                        break;
                    case Types.TIME:
                        // A value that is not a Time must print as hh:mm:ss for Time.valueOf to
                        // accept it.
                        if (x instanceof Time) {
                            setTime(parameterIndex, (Time) x);
                        } else {
                            setTime(parameterIndex, Time.valueOf(x.toString()));
                        }
                        break;
                    case Types.TIMESTAMP:
                        // A value that is not a Timestamp must print as yyyy-mm-dd hh:mm:ss with
                        // optional fractional seconds. A java.sql.Date prints without the time
                        // part and so fails here.
                        if (x instanceof Timestamp) {
                            setTimestamp(parameterIndex, (Timestamp) x);
                        } else {
                            setTimestamp(parameterIndex, Timestamp.valueOf(x.toString()));
                        }
                        break;
                    default:
                        // SQL types with no case above, such as BIGINT, BLOB or ARRAY, are
                        // rejected.
                        throw new JdbcNotImplementedException("setObject(int, Object, " +
                                "int, int) with this type of object");
                }
            } catch (RuntimeException re) {
                // Parse failures, failed Number casts and other runtime exceptions thrown inside
                // the try are rewrapped as a JdbcException. This includes those from the setter
                // calls themselves, and the message names the value's class and the target type
                // code.
                throw new JdbcException("Conversion not possible between" +
                                        x.getClass().getName() + " and type " + targetSqlType
                                        + ": " + re);
            } catch (Error re) {
                // Errors raised during conversion or by the setter calls are likewise reported as
                // a JdbcException instead of being propagated.
                throw new JdbcException("Conversion not possible between" +
                                        x.getClass().getName() + " and type " + targetSqlType
                                        + ": " + re);
            }
        }
    }
    public void setURL(int parameterIndex, URL x) throws JdbcException {
        throw new JdbcNotImplementedException("setURL");
    }

    /*
     * Parameter meta data
    */
    public ParameterMetaData getParameterMetaData() throws JdbcException {
        throw new JdbcNotImplementedException("getParameterMetaData");
    }


    /*
     * JDBC 4.1: closing the statement with its last result set is not supported
     */
    public void closeOnCompletion() throws JdbcException {
        throw new JdbcNotImplementedException("closeOnCompletion");
    }

    public boolean isCloseOnCompletion() {
        // Since closeOnCompletion only throws, this flag can never be turned on.
        return false;
    }

}
