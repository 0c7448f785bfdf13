/*
 * Wraps one opened CorbaSite as a JDBC connection, together with the URL and user name the driver
 * passes in. Statements, prepared statements and metadata objects created here reach the server
 * back through getSite(). A single closed flag gates that access, so once close() has run, every
 * call that goes through getSite() fails with "Connection closed". toJdbcException is the shared
 * translator that the other thin classes use to turn remote, site and runtime failures into
 * JdbcException.
 */
package LeSelect.ThinDriver;

import com.torvevia.datafederator.common.ExceptionHelper;
import com.torvevia.datafederator.common.JdbcException;
import com.torvevia.datafederator.common.communication.CorbaSite;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.LeSelectRemoteException;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.NullableWString;
import com.torvevia.datafederator.common.communication.siteinterface.SiteException;
import com.torvevia.datafederator.server.util.jdbc.AbstractConnection;
import com.torvevia.datafederator.server.util.jdbc.JdbcNotImplementedException;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Properties;

/**
 * Connection of the thin driver: one remote connection of a {@link CorbaSite}.
 */
public class ThinConnection extends AbstractConnection {

    /**
     * Owned by this connection: close() closes it, and getSite() hands it out only while the flag
     * below is false.
     */
    private final CorbaSite site;
    private final String url;
    private final String user;
    /**
     * Set once by close() and never reset; isValid reports only this flag and never contacts the
     * server.
     */
    private boolean closed = false;

    ThinConnection(CorbaSite site, String url, String user) {
        this.site = site;
        this.url = url;
        this.user = user;
    }

    /**
     * The server's error (message, SQL state, code, chained errors) as a JdbcException; any other
     * failure (CORBA system exception...) wrapped in one.
     */
    static JdbcException toJdbcException(Exception e) {
        // Already translated, such as the "Connection closed" error from getSite(), so it is
        // passed through as it is rather than wrapped again.
        if (e instanceof JdbcException) {
            return (JdbcException) e;
        }
        if (e instanceof LeSelectRemoteException) {
            // The remote exception is first converted by CorbaSite.convert, so that when the
            // result is a SiteException the next branch can unpack its SQLException.
            e = CorbaSite.convert((LeSelectRemoteException) e);
        }
        if (e instanceof SiteException) {
            SQLException sqle = ((SiteException) e).getSQLException();
            // Copies the message, SQL state and vendor code and keeps the original as the cause.
            // The next line relinks the chain, so getNextException on the result reaches the
            // server's further errors.
            JdbcException result = new JdbcException(sqle.getMessage(), sqle.getSQLState(), sqle.getErrorCode(), sqle);
            result.setNextException(sqle.getNextException());
            return result;
        }
        // Anything else, a CORBA runtime failure for instance, takes its toString as the message
        // and is kept as the cause.
        return (JdbcException) new JdbcException(e.toString()).initCause(e);
    }

    CorbaSite getSite() throws JdbcException {
        // This is the one gate for server access; createStatement and getMetaData call it only for
        // this check and discard the result.
        if (closed) {
            throw new JdbcException("Connection closed");
        }
        return site;
    }

    String getURL() {
        return url;
    }

    String getUser() {
        return user;
    }

    public Statement createStatement() throws JdbcException {
        getSite();
        return new ThinStatement(this);
    }

    /**
     * There is no check here, but the ThinPreparedStatement constructor calls getSite itself, so a
     * closed connection still fails before anything is prepared.
     */
    public PreparedStatement prepareStatement(String sql) throws JdbcException {
        return new ThinPreparedStatement(this, sql);
    }

    public DatabaseMetaData getMetaData() throws JdbcException {
        getSite();
        return new ThinDatabaseMetaData(this);
    }

    public String getCatalog() throws JdbcException {
        try {
            NullableWString catalog = getSite().getConnection().getCatalog();
            // The remote string carries an isNull flag beside its value; a set flag maps back to
            // Java null.
            return catalog.isNull ? null : catalog.value;
        } catch (RuntimeException e) {
            throw toJdbcException(e);
        } catch (SiteException e) {
            throw toJdbcException(e);
        }
    }

    public void setCatalog(String catalog) throws JdbcException {
        try {
            // The inverse encoding: a null catalog is sent as an empty string with the null flag
            // true, so the server can tell it apart from an empty name.
            getSite().getConnection().setCatalog(catalog == null ? "" : catalog, catalog == null);
        } catch (RuntimeException e) {
            throw toJdbcException(e);
        } catch (LeSelectRemoteException e) {
            throw toJdbcException(e);
        } catch (SiteException e) {
            throw toJdbcException(e);
        }
    }

    public void close() throws JdbcException {
        if (closed) {
            return;
        }
        // The connection is marked closed before the remote close. Even if site.close fails it
        // counts as closed, and a second close() returns at once without retrying.
        closed = true;
        try {
            site.close();
        } catch (SiteException e) {
            throw toJdbcException(e);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isValid(int timeout) {
        // The timeout is ignored and no round trip is made, so a connection whose server has gone
        // away still reports valid until close().
        return !closed;
    }

    // JDBC 4 methods, not implemented.

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public Blob createBlob() throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public Clob createClob() throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public NClob createNClob() throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public SQLXML createSQLXML() throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public Properties getClientInfo() throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public String getClientInfo(String name) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        throw new SQLClientInfoException();
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        throw new SQLClientInfoException();
    }

    public String getSchema() throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }
}
