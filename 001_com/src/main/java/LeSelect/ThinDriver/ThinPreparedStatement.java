/*
 * Wraps one statement prepared on the server at construction and binds, runs and closes that same
 * remote statement. Each typed setter turns its Java value into text and picks a JDBC type code.
 * It then calls one private setParameter, which sends a null as an empty string plus the null
 * flag. Executing wraps the server rows in a ThinResultSet that names this statement as owner and
 * stores it in the inherited resultSet field. Remote failures are translated by
 * ThinConnection.toJdbcException, and executeQuery(String) is refused because the SQL was fixed at
 * preparation.
 */
package LeSelect.ThinDriver;

import com.torvevia.datafederator.common.ExceptionHelper;
import com.torvevia.datafederator.common.JdbcException;
import com.torvevia.datafederator.common.communication.CorbaSiteResultSet;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBPreparedStatement;
import com.torvevia.datafederator.server.util.jdbc.JdbcNotAllowedException;
import com.torvevia.datafederator.server.util.jdbc.JdbcNotImplementedException;

import org.omg.CORBA.IntHolder;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Prepared statement of the thin driver, prepared on the server. Parameters travel as text with
 * their type, as the embedded driver binds them: whole numbers as INTEGER, floats as DOUBLE,
 * dates and times as VARCHAR.
 */
public class ThinPreparedStatement extends ThinStatement implements PreparedStatement {

    /**
     * Created once in the constructor and reused by every execution, so new parameters can be
     * bound and the same statement run again; close() releases it.
     */
    private final ORBPreparedStatement prepared;

    ThinPreparedStatement(ThinConnection connection, String sql) throws JdbcException {
        super(connection);
        try {
            // Goes through getSite(), so preparing on a closed connection fails with "Connection
            // closed" and the constructor throws.
            this.prepared = connection.getSite().getConnection().getPreparedStatement(sql);
        } catch (Exception e) {
            throw ThinConnection.toJdbcException(e);
        }
    }

    public ResultSet executeQuery() throws JdbcException {
        checkOpen();
        try {
            IntHolder waitingTime = new IntHolder();
            // Passes false where ThinDatabaseMetaData.call, whose prepared statement is closed
            // with its result, passes true. This statement's remote statement is closed by close()
            // below instead.
            resultSet = new ThinResultSet(
                new CorbaSiteResultSet(prepared.executeQuery(waitingTime), waitingTime.value, prepared, false), this);
        } catch (Exception e) {
            throw ThinConnection.toJdbcException(e);
        }
        return resultSet;
    }

    public boolean execute() throws JdbcException {
        // Every execution is run as a query, so this always returns true and the rows sit in the
        // stored result set.
        executeQuery();
        return true;
    }

    public ResultSet executeQuery(String sql) throws JdbcException {
        // The SQL was fixed when the statement was prepared, so running other SQL through this
        // object is refused.
        throw new JdbcNotAllowedException("executeQuery(String) on a prepared statement");
    }

    public ResultSetMetaData getMetaData() throws JdbcException {
        try {
            // Metadata comes from the prepared statement itself, so it is available before any
            // execution.
            return ThinResultSet.getMetaData(prepared.getMetaData().columns);
        } catch (Exception e) {
            throw ThinConnection.toJdbcException(e);
        }
    }

    /** Binds a parameter; a null value binds SQL NULL of the given type. */
    private void setParameter(int index, String value, int sqlType) throws JdbcException {
        try {
            // A null value is sent as "" with the null flag set, and the type code still goes
            // along. For example, setNull(2, Types.INTEGER) sends ("", INTEGER, true) at index 2.
            prepared.setParameter(index, value == null ? "" : value, sqlType, value == null);
        } catch (Exception e) {
            throw ThinConnection.toJdbcException(e);
        }
    }

    /**
     * Used by the date and time setters so a null value stays null and reaches setParameter as SQL
     * NULL rather than the text "null".
     */
    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    public void setNull(int parameterIndex, int sqlType) throws JdbcException {
        setParameter(parameterIndex, null, sqlType);
    }

    public void setNull(int parameterIndex, int sqlType, String typeName) throws JdbcException {
        // typeName is dropped; only the JDBC type code reaches the server.
        setNull(parameterIndex, sqlType);
    }

    public void setString(int parameterIndex, String x) throws JdbcException {
        setParameter(parameterIndex, x, Types.VARCHAR);
    }

    public void setBoolean(int parameterIndex, boolean x) throws JdbcException {
        // Sent as the text "true" or "false" typed BIT.
        setParameter(parameterIndex, Boolean.toString(x), Types.BIT);
    }

    public void setByte(int parameterIndex, byte x) throws JdbcException {
        // Byte and short widen to INTEGER text: setShort(1, (short) -7) sends "-7" as INTEGER at
        // index 1.
        setParameter(parameterIndex, Byte.toString(x), Types.INTEGER);
    }

    public void setShort(int parameterIndex, short x) throws JdbcException {
        setParameter(parameterIndex, Short.toString(x), Types.INTEGER);
    }

    public void setInt(int parameterIndex, int x) throws JdbcException {
        setParameter(parameterIndex, Integer.toString(x), Types.INTEGER);
    }

    public void setFloat(int parameterIndex, float x) throws JdbcException {
        // Float.toString keeps the float's shortest text, so 0.1f is sent as "0.1" typed DOUBLE,
        // not the longer expansion of its double value.
        setParameter(parameterIndex, Float.toString(x), Types.DOUBLE);
    }

    public void setDouble(int parameterIndex, double x) throws JdbcException {
        setParameter(parameterIndex, Double.toString(x), Types.DOUBLE);
    }

    public void setBigDecimal(int parameterIndex, BigDecimal x) throws JdbcException {
        // toPlainString avoids exponent form: a BigDecimal of 1E+3 is sent as "1000", not "1E+3".
        setParameter(parameterIndex, x == null ? null : x.toPlainString(), Types.DECIMAL);
    }

    public void setDate(int parameterIndex, Date x) throws JdbcException {
        // Dates are sent as their toString text typed VARCHAR, the yyyy-mm-dd escape form; Time
        // and Timestamp below do the same with their own toString.
        setParameter(parameterIndex, text(x), Types.VARCHAR);
    }

    public void setTime(int parameterIndex, Time x) throws JdbcException {
        setParameter(parameterIndex, text(x), Types.VARCHAR);
    }

    public void setTimestamp(int parameterIndex, Timestamp x) throws JdbcException {
        setParameter(parameterIndex, text(x), Types.VARCHAR);
    }

    public void clearParameters() throws JdbcException {
        try {
            prepared.clearParameters();
        } catch (Exception e) {
            throw ThinConnection.toJdbcException(e);
        }
    }

    public void cancel() throws JdbcException {
        // Forwarded straight to the remote statement, without the exception translation the other
        // methods apply.
        prepared.cancel();
    }

    public void close() throws JdbcException {
        // A second call returns here, so the remote statement is released only once.
        if (isClosed()) {
            return;
        }
        // The inherited close runs before the remote release, so a failure in prepared.close()
        // surfaces only after it has run.
        super.close();
        try {
            prepared.close();
        } catch (Exception e) {
            throw ThinConnection.toJdbcException(e);
        }
    }

    // JDBC 4 methods, not implemented.

    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        // Stream, LOB, national-string, row-id and XML parameters all fail with
        // JdbcNotImplementedException naming the method.
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void setBlob(int parameterIndex, InputStream x) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void setNString(int parameterIndex, String value) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }
}
