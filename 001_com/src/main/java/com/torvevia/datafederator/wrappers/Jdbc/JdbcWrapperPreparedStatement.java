/*
 * Runs one SQL string as a JDBC PreparedStatement that execute can run again with different
 * parameter sets. The constructor takes a connection from the wrapper connection's pool, prepares
 * the statement and lets the JdbcWrapper configure it. That connection stays held until close()
 * returns it, so every instance must be closed. execute binds each parameter by its WrapperTypes
 * code, runs the query, and wraps the JDBC result in a SasWrapperResultSet or a
 * JdbcWrapperResultSet depending on the configured database code.
 */
package com.torvevia.datafederator.wrappers.Jdbc;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperPreparedStatement;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryContext;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryParameterSet;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.wrappers.Common.DSRPassportHelper;
import com.torvevia.datafederator.wrappers.Common.Databases.DatabaseHelper;
import com.sap.tracelog.Context;
import com.sap.tracelog.TraceLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class JdbcWrapperPreparedStatement implements WrapperPreparedStatement
{
	private JdbcWrapperParameters   parameters;
	private JdbcWrapperConnection   wrapperConnection;
	private JdbcWrapper				wrapper;
	/**
	 * Acquired in the constructor and returned to the pool only by close().
	 */
	private Connection				connection;
	private PreparedStatement		preparedStatement;
	private String					sqlQuery;

	/**
	 * Prepare <code>sqlQuery</code> for execution.
	 * @param	parameters			the wrapper parameters
	 * @param	wrapperConnection	the wrapper connection providing the connection pool
	 * @param	wrapperQuery		the statement to be executed
	 * @param	context				the query context
	 */
	JdbcWrapperPreparedStatement( 
      JdbcWrapperParameters parameters,
      JdbcWrapperConnection wrapperConnection, 
      WrapperQuery wrapperQuery,
	  WrapperQueryContext context
    ) throws WrapperException
	{
	    this.parameters = parameters;
	    this.wrapperConnection = wrapperConnection;
		sqlQuery = wrapperQuery.getSQLString();
                
		if (TraceLog.S.wouldTrace()) 
		{
		  TraceLog.S("Preparing jdbc wrapper query:" + sqlQuery);
		  TraceLog.S("Comp collation: " + context.getCompCollation());
		  TraceLog.S("Sort collation: " + context.getSortCollation());
		}
		wrapper = wrapperConnection.getWrapper();
		// Acquired before the try so the catch can hand it back with releaseOnError when preparing
		// or configuring fails. On success it is kept for the life of this object.
		connection = wrapperConnection.getConnectionPool().acquire();

		try
		{
		  preparedStatement = connection.prepareStatement(sqlQuery);
		  wrapper.configureStatement( preparedStatement );
		} catch (SQLException e)
		{
		  TraceLog.Error(e, "error : " + e.getMessage());
		  wrapperConnection.getConnectionPool().releaseOnError(connection, e);
		  throw JdbcWrapperExceptionHelper.reportedSQLException(e);
		}
	}

	/**
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperPreparedStatement#execute(com.torvevia.datafederator.spi.wrapper.WrapperQueryParameterSet)
	 */
	@Override
	public WrapperResultSet execute(WrapperQueryParameterSet parameterSet) throws WrapperException
	{
		WrapperResultSet wrapperResultSet;
		ResultSet jdbcResultSet;
		
		if (TraceLog.S.wouldTrace()) 
			TraceLog.S("[Passport] JdbcWrapperPreparedStatement.execute - Action of SAP Passport is " + DSRPassportHelper.actionOfPassport(Context.Info.get().passport()));

		try
		{
		

		    // Parameter set indices start at 1, as JDBC's do, so i runs from 1 to size() inclusive
		    // and is used unchanged for both.
		    for(int i=1; i <= parameterSet.size();++i)
		    	{
		    		// Each type code picks the matching typed setter. A code without its own case
		    		// reaches the default branch, which binds the value as a string.
		    		switch (parameterSet.getType(i))
		    		{
		    			case WrapperTypes.BOOLEAN :
		    				preparedStatement.setBoolean(i, parameterSet.booleanValue(i));
		    				break;
		    			case WrapperTypes.INTEGER :
		    				preparedStatement.setInt(i, parameterSet.intValue(i));
		    				break;
		    			case WrapperTypes.DOUBLE :
		    				preparedStatement.setDouble(i, parameterSet.doubleValue(i));
		    				break;
		    			case WrapperTypes.DECIMAL :
		    				preparedStatement.setBigDecimal(i, parameterSet.decimalValue(i));
		    				break;
		    			case WrapperTypes.TIME : 
		    				preparedStatement.setTime(i, parameterSet.timeValue(i));
		    				break;
		    			case WrapperTypes.DATE :
		    				preparedStatement.setDate(i, parameterSet.dateValue(i));
		    				break;
		    			case WrapperTypes.TIMESTAMP :
		    				preparedStatement.setTimestamp(i, parameterSet.timestampValue(i));
		    				break;
		    			case WrapperTypes.BINARY :
		    				// No length is given; the stream is read until its end.
		    				preparedStatement.setBinaryStream(i, parameterSet.binaryValue(i));
		    				break;
		    			case WrapperTypes.STRING :
		    				// 160 is the SAS database code
		    				if((parameters.getDatabaseCode() == DatabaseHelper.DATABASE_SAS) && (parameterSet.stringValue(i) == null))
		    					preparedStatement.setString(i,"");
		    				else
		    					preparedStatement.setString(i, parameterSet.stringValue(i));
		    				// falls through
		    			default :
		    				if (TraceLog.S.wouldTrace()) TraceLog.S("Using setString() for parameter type " + WrapperTypes.typeName(parameterSet.getType(i)));
		    				// When the database code is DATABASE_SAS, a null string is bound as
		    				// the empty string. Every other database gets the value as returned.
		    				if((parameters.getDatabaseCode() == DatabaseHelper.DATABASE_SAS) && (parameterSet.stringValue(i) == null))
		    					preparedStatement.setString(i,"");
		    				else
		    					preparedStatement.setString(i, parameterSet.stringValue(i));
		    		}
			}

			// Only executeQuery is timed, not the binding above. For example, 1500 ms is traced as
			// 1.5 seconds.
			long timeStart = System.currentTimeMillis();
			jdbcResultSet = preparedStatement.executeQuery();
			if (TraceLog.S.wouldTrace()) TraceLog.S("Submit time is " + (System.currentTimeMillis() - timeStart) / 1000.0 + " seconds for: " + sqlQuery);
		} catch (SQLException e) {
		      TraceLog.Error(e, "error : " + e.getMessage());
		      // The error is reported against the held connection, but the connection is not
		      // released here; close() still has to return it.
		      wrapperConnection.getConnectionPool().reportError(connection, e);
		      throw JdbcWrapperExceptionHelper.reportedSQLException(e);
		}
		if (parameters.getDatabaseCode() == DatabaseHelper.DATABASE_SAS)
		{
			wrapperResultSet = new SasWrapperResultSet(preparedStatement, jdbcResultSet,parameters);
		}
		else
		{
			// JdbcWrapperResultSet's close() closes only the ResultSet. This statement and its
			// connection stay open until close() below is called.
			wrapperResultSet = new JdbcWrapperResultSet(preparedStatement, jdbcResultSet,parameters);	
		}
		return wrapperResultSet;
	}

	/**
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperPreparedStatement#cancel()
	 */
	@Override
	public void cancel() throws WrapperException
	{
		try
		{
			// A failure is reported to the pool and rethrown. The connection remains held either
			// way.
			preparedStatement.cancel();
		  } catch (SQLException e) {
			  TraceLog.Error(e, "error : " + e.getMessage());
			  wrapperConnection.getConnectionPool().reportError(connection, e);
		      throw JdbcWrapperExceptionHelper.reportedSQLException(e);
		  }
	}

	/**
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperPreparedStatement#close()
	 */
	@Override
	public void close() throws WrapperException
	{
		try
		{
			// A failure to close is only traced and reported. It does not stop the connection from
			// being returned below.
			preparedStatement.close();
		}
		catch (SQLException e)
		{
			TraceLog.S(e, "An error occurred: ");
			wrapperConnection.getConnectionPool().reportError(connection, e);
		}
		
		// Release the connection acquired in the constructor
		wrapperConnection.getConnectionPool().release(connection);
	}
}
