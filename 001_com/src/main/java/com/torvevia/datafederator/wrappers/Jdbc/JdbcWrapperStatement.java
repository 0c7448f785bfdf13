/*
 * Runs SQL text against one pooled JDBC connection, which this object holds from construction
 * until close. The constructor takes a connection from the wrapper connection's pool, then creates
 * and configures a JDBC Statement and raises the Introscope statement count. executeQuery and
 * executeUpdate run their text on that one Statement. Errors during execution are reported to the
 * pool against the held connection but do not release it, so close must still be called
 * afterwards.
 */
package com.torvevia.datafederator.wrappers.Jdbc;

import com.torvevia.datafederator.spi.wrapper.IntroscopeMetrics;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryContext;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSetMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperStatement;
import com.torvevia.datafederator.wrappers.Common.DSRPassportHelper;
import com.torvevia.datafederator.wrappers.Common.Databases.DatabaseHelper;
import com.sap.tracelog.Context;
import com.sap.tracelog.TraceLog;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class JdbcWrapperStatement implements WrapperStatement {

	JdbcWrapperStatement(final JdbcWrapperParameters parameters, final JdbcWrapperConnection wrapperConnection) 
		throws JdbcWrapperException {
		this.parameters = parameters;
		this.wrapperConnection = wrapperConnection;
		wrapper = wrapperConnection.getWrapper();
		
		//Acquire a physical jdbc connection from the pool and use it to create the statement
		connection = wrapperConnection.getConnectionPool().acquire();
		// If creating or configuring the statement throws, the connection goes back through
		// releaseOnError before the rethrow, because the caller never gets an object to close. The
		// probe count is raised only after setup succeeds, which keeps it paired with the
		// decrement in close.
		try {
			statement = connection.createStatement();

			wrapper.configureStatement(statement);

			// notify the Introscope probe
			IntroscopeMetrics.statementIncrement();
		} catch (SQLException e) {
			TraceLog.Error(e, "error : " + e.getMessage());

			wrapperConnection.getConnectionPool().releaseOnError(connection, e);
			throw JdbcWrapperExceptionHelper.reportedSQLException(e);
		}
	}

	public WrapperResultSet executeQuery(final WrapperQuery wrapperQuery, final WrapperQueryContext context) throws WrapperException {
		if (TraceLog.S.wouldTrace()) {
			TraceLog.S("[Passport] JdbcWrapperStatement.executeQuery - Action of SAP Passport is " + DSRPassportHelper
					.actionOfPassport(Context.Info.get().passport()));
		}

		final String sqlQuery = wrapperQuery.getSQLString();

		if (TraceLog.S.wouldTrace()) {
			TraceLog.S("Executing jdbc wrapper query:" + sqlQuery);
			TraceLog.S("Real user is:" + wrapperConnection.getUserName());
			TraceLog.S("Comp collation: " + context.getCompCollation());
			TraceLog.S("Sort collation: " + context.getSortCollation());
		}

		ResultSet resultSet = null;
		try {
			long timeStart = System.currentTimeMillis();
			// Under JDBC, executing again on the same Statement closes any result set it returned
			// earlier, so a caller must finish one result before running the next query here.
			resultSet = statement.executeQuery(sqlQuery);
			if (TraceLog.S.wouldTrace()) {
				TraceLog.S("Submit time is " + (System.currentTimeMillis() - timeStart) / 1000.0 + " seconds for: " + sqlQuery);
			}
		} catch (SQLException e) {
			TraceLog.Error(e, "error : " + e.getMessage());

			// reportError flags the connection to the pool but keeps it held; only close releases
			// it.
			wrapperConnection.getConnectionPool().reportError(connection, e);
			throw JdbcWrapperExceptionHelper.reportedSQLException(e);
		}

		JdbcWrapperResultSet wrapperResultSet = null;
		// database code 160 needs the SAS specific result set
		if (parameters.getDatabaseCode() == DatabaseHelper.DATABASE_SAS) {
			wrapperResultSet = new SasWrapperResultSet(statement, resultSet, parameters);
		} else {
			wrapperResultSet = new JdbcWrapperResultSet(statement, resultSet, parameters);
		}
		return wrapperResultSet;
	}

	public int executeUpdate(final WrapperQuery wrapperQuery, final WrapperQueryContext context) throws WrapperException {
		if (TraceLog.S.wouldTrace()) {
			TraceLog.S("[Passport] JdbcWrapperStatement.executeUpdate - Action of SAP Passport is " + DSRPassportHelper
					.actionOfPassport(Context.Info.get().passport()));
		}

		// check if updates queries are enabled for this wrapper
		if (!parameters.getEnableUpdateQueries()) {
			throw JdbcWrapperExceptionHelper.updateQueriesNotEnabled();
		}
		final String sqlQuery = wrapperQuery.getSQLString();
		if (TraceLog.S.wouldTrace()) {
			TraceLog.S("Executing jdbc wrapper update query:" + sqlQuery);
			TraceLog.S("Real user is:" + wrapperConnection.getUserName());
			TraceLog.S("Comp collation: " + context.getCompCollation());
			TraceLog.S("Sort collation: " + context.getSortCollation());
		}
		try {
			long timeStart = System.currentTimeMillis();
			int updateCount = statement.executeUpdate(sqlQuery);
			// Unlike executeQuery, this timing message is built and passed to level M on every
			// call, not only when tracing is on.
			TraceLog.M("Submit time is " + (System.currentTimeMillis() - timeStart) / 1000.0 + " seconds for: " + sqlQuery);
			return updateCount;

		} catch (SQLException e) {
			TraceLog.S(e, "error : " + e.getMessage());
			wrapperConnection.getConnectionPool().reportError(connection, e);
			throw JdbcWrapperExceptionHelper.reportedSQLException(e);
		}
	}

	public void cancel() throws WrapperException {
		try {
			statement.cancel();
		} catch (SQLException e) {
			TraceLog.S(e, "error : " + e.getMessage());

			wrapperConnection.getConnectionPool().reportError(connection, e);
			throw JdbcWrapperExceptionHelper.reportedSQLException(e);
		}
	}

	public void close() {
		try {
			statement.close();
		} catch (SQLException e) {
			TraceLog.S(e, "An error occurred: ");

			wrapperConnection.getConnectionPool().reportError(connection, e);
		} finally {
			// The finally block runs whether or not statement.close failed, so each close releases
			// the connection and lowers the probe count once. A close failure is only logged and
			// reported, never thrown.
			wrapperConnection.getConnectionPool().release(connection);

			// notify the Introscope probe
			IntroscopeMetrics.statementDecrement();
		}
	}

	public WrapperResultSetMetaData describe(final String nativeQuery) throws WrapperException {
		return null;
	}

	private JdbcWrapperParameters parameters;
	private JdbcWrapperConnection wrapperConnection;
	private JdbcWrapper wrapper;
	private Connection connection;
	private Statement statement;

}
