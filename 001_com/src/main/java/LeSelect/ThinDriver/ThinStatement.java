/*
 * Runs SQL on a remote site through a JDBC Statement that holds at most one open result at a time.
 * Every query first passes checkOpen, which rejects a closed statement and closes the previous
 * result. A caller must therefore finish reading one result before issuing the next query.
 */
package LeSelect.ThinDriver;

import com.torvevia.datafederator.common.ExceptionHelper;
import com.torvevia.datafederator.common.JdbcException;
import com.torvevia.datafederator.common.communication.CorbaSiteResultSet;
import com.torvevia.datafederator.common.communication.siteinterface.SiteException;
import com.torvevia.datafederator.server.util.jdbc.AbstractStatement;
import com.torvevia.datafederator.server.util.jdbc.JdbcNotImplementedException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Statement of the thin driver: each query runs on a new remote statement, closed with its result.
 */
public class ThinStatement extends AbstractStatement implements Statement {

    protected final ThinConnection connection;
    /** The result of the last query, closed by the next one. */
    protected ThinResultSet resultSet;
    private boolean closed = false;

    ThinStatement(ThinConnection connection) {
        this.connection = connection;
    }

    protected void checkOpen() throws JdbcException {
        if (closed) {
            throw new JdbcException("Statement closed");
        }
        // Because of this step, a result returned earlier becomes unusable as soon as another
        // query runs on this statement.
        closeResultSet();
    }

    private void closeResultSet() throws JdbcException {
        if (resultSet != null) {
            resultSet.close();
            // Clearing the field makes a repeated close a no-op here, and getResultSet then
            // returns null.
            resultSet = null;
        }
    }

    public ResultSet executeQuery(String sql) throws JdbcException {
        checkOpen();
        try {
            resultSet = new ThinResultSet((CorbaSiteResultSet) connection.getSite().executeQuery(sql), this);
        } catch (SiteException e) {
            // Site failures are rethrown as JdbcException, so callers only see JDBC-style errors.
            throw ThinConnection.toJdbcException(e);
        }
        return resultSet;
    }

    public boolean execute(String sql) throws JdbcException {
        executeQuery(sql);
        // Returns true because every statement is run as a query that yields a result set.
        return true;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    public boolean getMoreResults() throws JdbcException {
        closeResultSet();
        // Each execution yields a single result, so after closing it there are never more.
        return false;
    }

    public boolean getMoreResults(int current) throws JdbcException {
        return getMoreResults();
    }

    public Connection getConnection() {
        return connection;
    }

    public void cancel() throws JdbcException {
        if (resultSet != null) {
            // Only the current result is cancelled; with none held, nothing happens.
            resultSet.cancel();
        }
    }

    public void close() throws JdbcException {
        if (!closed) {
            closeResultSet();
            // The flag is set after the result is closed, so later calls to close skip both steps.
            closed = true;
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isPoolable() {
        return false;
    }

    public void setPoolable(boolean poolable) {
    }

    // JDBC 4 methods, not implemented.

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }
}
