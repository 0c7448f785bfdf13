/*
 * Answers JDBC metadata calls for a thin connection. Catalog, schema, table, column and
 * primary-key lookups all go through call(). call() fills an LSDriverQuery template with up to
 * four marks, prepares it remotely, binds the non-null filters in order and wraps the server's
 * rows in a ThinResultSet with no owning statement. Version answers come from the site's version
 * record for the server and from QSVersion for the driver. URL and user name come from the
 * connection. Server failures are translated by ThinConnection.toJdbcException.
 */
package LeSelect.ThinDriver;

import com.torvevia.datafederator.common.AbstractQuery;
import com.torvevia.datafederator.common.ExceptionHelper;
import com.torvevia.datafederator.common.JdbcException;
import com.torvevia.datafederator.common.communication.CorbaSiteResultSet;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBPreparedStatement;
import com.torvevia.datafederator.common.communication.siteinterface.SiteException;
import com.torvevia.datafederator.server.core.metadatamanager.LSDriverQuery;
import com.torvevia.datafederator.server.legacycore.QSVersion;
import com.torvevia.datafederator.server.util.jdbc.AbstractDatabaseMetaData;
import com.torvevia.datafederator.server.util.jdbc.JdbcNotImplementedException;

import org.omg.CORBA.IntHolder;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Metadata of a thin connection. Catalogs, schemas, tables, columns and keys come from the
 * server's metadata procedures (the queries of the embedded driver, {@link LSDriverQuery}), run
 * as prepared statements with the filters as parameters (a null filter as a typed null, as the
 * embedded driver sends it); a null catalog means the current one.
 */
public class ThinDatabaseMetaData extends AbstractDatabaseMetaData {

    /**
     * Every remote call goes through its getSite(), so these methods fail once the connection is
     * closed.
     */
    private final ThinConnection connection;

    ThinDatabaseMetaData(ThinConnection connection) {
        this.connection = connection;
    }

    /**
     * Runs a metadata procedure; its remote prepared statement is closed with the result.
     */
    private ResultSet call(LSDriverQuery query, String[] args) throws JdbcException {
        // Four slots cover the largest argument arrays used here, from getTables and getColumns;
        // slots past args.length keep their default "?".
        String[] marks = {"?", "?", "?", "?"};
        for (int i = 0; i < args.length; i++) {
            // A null filter is written into the SQL as a typed null literal instead of a mark. For
            // example, args {"cat", null, "T%", null} give the marks ?, CAST(null as VARCHAR), ?,
            // CAST(null as VARCHAR).
            marks[i] = args[i] == null ? "CAST(null as VARCHAR)" : "?";
        }
        String sql = AbstractQuery.format(query, (Object[]) marks);
        ORBPreparedStatement prepared = null;
        try {
            prepared = connection.getSite().getConnection().getPreparedStatement(sql);
            // Parameter indexes count only the non-null arguments, matching the marks left in the
            // SQL: in the example above "cat" binds to 1 and "T%" to 2.
            int index = 0;
            for (String arg : args) {
                if (arg != null) {
                    // The final false is the null flag, the same one ThinPreparedStatement sets
                    // true for null values.
                    prepared.setParameter(++index, arg, Types.VARCHAR, false);
                }
            }
            // executeQuery fills this holder with the server's waiting time, which is handed on to
            // the result wrapper.
            IntHolder waitingTime = new IntHolder();
            // true ties the prepared statement to the result so closing the result closes it. The
            // null statement means getStatement() on this result returns null.
            return new ThinResultSet(
                new CorbaSiteResultSet(prepared.executeQuery(waitingTime), waitingTime.value, prepared, true), null);
        } catch (Exception e) {
            // prepared is still null if preparing failed. Otherwise no result has taken it over,
            // so it is closed here before the error is reported.
            if (prepared != null) {
                try {
                    prepared.close();
                } catch (Exception ignore) {
                    // the first error is the one reported
                }
            }
            throw ThinConnection.toJdbcException(e);
        }
    }

    private String catalog(String catalog) throws JdbcException {
        // A null catalog means the current one, which costs a round trip through
        // ThinConnection.getCatalog.
        return catalog == null ? connection.getCatalog() : catalog;
    }

    public ResultSet getCatalogs() throws JdbcException {
        return call(LSDriverQuery.GETCATALOGS, new String[0]);
    }

    public ResultSet getSchemas() throws JdbcException {
        return call(LSDriverQuery.GETSCHEMAS, new String[0]);
    }

    /** Types are joined with semicolons, as the embedded driver sends them. */
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
            throws JdbcException {
        // Stays null when types is null, so call() sends a typed null. {"TABLE","VIEW"} becomes
        // "TABLE;VIEW", and an empty array gives the empty string rather than null.
        String typeList = null;
        if (types != null) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < types.length; i++) {
                sb.append(i > 0 ? ";" : "").append(types[i]);
            }
            typeList = sb.toString();
        }
        return call(LSDriverQuery.GETTABLES, new String[] {catalog(catalog), schemaPattern, tableNamePattern, typeList});
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
            throws JdbcException {
        return call(LSDriverQuery.GET_COLUMNS, new String[] {catalog(catalog), schemaPattern, tableNamePattern, columnNamePattern});
    }

    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws JdbcException {
        // Only three filters are passed; the fourth slot of call()'s marks keeps its default "?".
        return call(LSDriverQuery.GET_PRIMARY_KEYS, new String[] {catalog(catalog), schema, table});
    }

    /** The server's full component name, e.g. "... - 12.1 build ...". */
    public String getDatabaseProductVersion() throws JdbcException {
        try {
            // Each version getter asks the site for its version record on every call; this class
            // caches nothing.
            return connection.getSite().getVersion().fullComponentName;
        } catch (SiteException e) {
            throw ThinConnection.toJdbcException(e);
        }
    }

    public int getDatabaseMajorVersion() throws JdbcException {
        try {
            return connection.getSite().getVersion().databaseMajorVersion;
        } catch (SiteException e) {
            throw ThinConnection.toJdbcException(e);
        }
    }

    public int getDatabaseMinorVersion() throws JdbcException {
        try {
            return connection.getSite().getVersion().databaseMinorVersion;
        } catch (SiteException e) {
            throw ThinConnection.toJdbcException(e);
        }
    }

    public String getDriverName() {
        // The driver's class name is reported, not a product name.
        return ThinDriver.class.getName();
    }

    public String getDriverVersion() {
        return QSVersion.getInstance().getProductVersionNumber();
    }

    public int getDriverMajorVersion() {
        return QSVersion.getInstance().getDriverMajorVersion();
    }

    public int getDriverMinorVersion() {
        return QSVersion.getInstance().getDriverMinorVersion();
    }

    public String getURL() {
        return connection.getURL();
    }

    public String getUserName() {
        return connection.getUser();
    }

    public Connection getConnection() {
        return connection;
    }

    // JDBC 4 methods, not implemented.

    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public ResultSet getClientInfoProperties() throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public RowIdLifetime getRowIdLifetime() throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
    }
}
