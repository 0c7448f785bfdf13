/*
 * Runs a wrapper query by inlining the parameter values into SQL text and executing it on a plain
 * JDBC Statement. The constructor takes one pooled connection and prepares the statement; execute
 * can then run many times, wrapping each ResultSet in a SAS-specific or general result set. close
 * ends the statement and releases the connection, which is held until then. SQL errors are logged,
 * reported to the pool and rethrown as wrapper exceptions.
 */
package com.torvevia.datafederator.wrappers.Jdbc;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperPreparedStatement;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryContext;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryParameterSet;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.wrappers.Common.DSRPassportHelper;
import com.torvevia.datafederator.wrappers.Common.Databases.DatabaseHelper;
import com.sap.tracelog.Context;
import com.sap.tracelog.TraceLog;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class JdbcWrapperInlinedPreparedStatement
    implements WrapperPreparedStatement {

    JdbcWrapperInlinedPreparedStatement(JdbcWrapperParameters params,
                                        JdbcWrapperConnection theWrapperConnection,
                                        WrapperQuery wrapperQuery,
                                        WrapperQueryContext inputInfo) throws WrapperException {
        parameters = params;
        query = wrapperQuery;
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("Preparing (inlined) jdbc wrapper query:" + query.getSQLString());
            TraceLog.S("Comp collation: " + inputInfo.getCompCollation());
            TraceLog.S("Sort collation: " + inputInfo.getSortCollation());
        }
        wrapperConnection = theWrapperConnection;
        wrapper = wrapperConnection.getWrapper ();
        // If creating or configuring the statement fails, the connection is given back with
        // releaseOnError before throwing, because a constructor that throws leaves the caller no
        // object on which to call close.
        connection = theWrapperConnection.getConnectionPool ().acquire ();
        try {
            statement = connection.createStatement ();
            wrapper.configureStatement (statement);

        }
        catch (SQLException sqlException) {
            TraceLog.Error (sqlException, "error : " + sqlException.getMessage ());
            wrapperConnection.getConnectionPool ().releaseOnError (connection, sqlException);
            throw JdbcWrapperExceptionHelper.reportedSQLException (sqlException);
        }

    }

    public WrapperResultSet execute(WrapperQueryParameterSet parameterSet) throws WrapperException {
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("[Passport] " +
                    "JdbcWrapperInlinedPreparedStatement.execute - Action of SAP Passport is " +
                    DSRPassportHelper.actionOfPassport(Context.Info.get().passport()));
        } 
        // The parameter set is merged into the SQL string itself, so no bind variables are used
        // and each call may produce different text.
        String sql = query.getSQLString(parameterSet);

        ResultSet rs;
        try {
            // Only executeQuery is timed; the millisecond difference is logged in seconds, so 2500
            // ms shows as 2.5.
            long start_time = System.currentTimeMillis();
            rs = statement.executeQuery(sql);
            long time_used = System.currentTimeMillis() - start_time;
            TraceLog.M("Submit time is " + time_used/1000.0 + " seconds for: " + sql);
        }
        catch (SQLException e) {
            TraceLog.Error (e, "error : " + e.getMessage ());
            // The error is reported while the connection stays held by this statement; only close
            // releases it.
            wrapperConnection.getConnectionPool ().reportError (connection, e);
            throw JdbcWrapperExceptionHelper.reportedSQLException (e);
        }
        JdbcWrapperResultSet wrs;
        // 160 is the SAS database code
        if (parameters.getDatabaseCode() == DatabaseHelper.DATABASE_SAS) {
            wrs = new SasWrapperResultSet (statement, rs, parameters);
        }
        else {
            // Every result set shares the one Statement, and under JDBC rules running execute
            // again closes the previous ResultSet.
            wrs = new JdbcWrapperResultSet (statement, rs, parameters);
        }
        return wrs;
    }

    public void cancel() throws WrapperException {
        try {
            statement.cancel();
        }
        catch (SQLException e) {
            TraceLog.Error (e, "error : " + e.getMessage ());
            wrapperConnection.getConnectionPool ().reportError (connection, e);
            throw JdbcWrapperExceptionHelper.reportedSQLException (e);
        }
    }

    /**
     * A failure while closing the statement is logged and reported but not rethrown, so the
     * connection is released in every case.
     */
    public void close() throws WrapperException {
        try {
            statement.close ();
        }
        catch (SQLException e) {
            TraceLog.S(e, "An error occurred: ");
            wrapperConnection.getConnectionPool().reportError(connection, e);
        }
        wrapperConnection.getConnectionPool ().release (connection);
    }


    private JdbcWrapperParameters parameters;
    private JdbcWrapperConnection wrapperConnection;
    private JdbcWrapper wrapper;
    private WrapperQuery query;
    private Connection connection;
    private Statement statement;
}
