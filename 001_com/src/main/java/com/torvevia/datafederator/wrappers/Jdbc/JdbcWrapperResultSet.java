/*
 * Adapts a JDBC ResultSet to WrapperResultSet. Each getter reads the column through the driver,
 * records whether the value was SQL NULL, and rethrows any SQLException as the wrapper exception
 * type. wasNull() answers from that recorded flag, so it describes the latest getter call only.
 * close() closes the ResultSet once and then signals Observable observers. The Statement given to
 * the constructor is only held to be handed back by getStatement().
 */
package com.torvevia.datafederator.wrappers.Jdbc;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSetMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperWarning;
import com.sap.tracelog.TraceLog;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Observable;

	/**
	 *  Exposes a JDBC ResultSet through the WrapperResultSet interface
	 *  and notifies its observers when it is closed.
	 */
public class JdbcWrapperResultSet extends Observable implements WrapperResultSet {

	private Statement statement;
	private ResultSet resultSet;	
	private boolean isClosed = false;
	/**
	 * False until the first getter runs. Each getter overwrites it, so it must be read right after
	 * the getter it concerns.
	 */
	private boolean wasNull = false;
	
	public JdbcWrapperResultSet(Statement statement, ResultSet resultSet,JdbcWrapperParameters parameters) 
	{
		this.statement = statement;
		this.resultSet = resultSet;
	}
    
	@Override
	public boolean next()throws JdbcWrapperException 
	{
		try
		{
			// Driver exceptions are rethrown through JdbcWrapperExceptionHelper, as in every
			// getter below.
			return resultSet.next();
		}
		catch (SQLException e)
		{
			throw JdbcWrapperExceptionHelper.reportedSQLException(e);
		}
	}
	
	
	@Override
	public synchronized void close()
	{
		// The check and the flag update both sit inside the synchronized method, so repeated or
		// concurrent calls close the ResultSet and notify observers only once.
		if (isClosed) return;
		
		try
		{
			resultSet.close();
		} catch (SQLException e) {
			TraceLog.S(e, "An error occurred while trying to close the the ResultSet");
		}
		
		// The object counts as closed even when the driver failed to close. setChanged must come
		// before notifyObservers, otherwise Observable sends nothing.
		isClosed = true;
		setChanged();
		notifyObservers();
	}
	
  @Override
  public boolean wasNull() throws JdbcWrapperException
  {
    return wasNull;
}

  @Override
  public InputStream getBinaryStream(int columnIndex) throws JdbcWrapperException
  {
	try {
		InputStream is = resultSet.getBinaryStream(columnIndex);
		// For object getters, a null return also counts as SQL NULL, in addition to the driver's
		// own wasNull. For example, a null stream sets the flag whatever the driver reports.
		wasNull = (is == null || resultSet.wasNull());
		return is;
	} catch (SQLException e) {
	  throw JdbcWrapperExceptionHelper.reportedSQLException(e);
	}
  }
  @Override
  public Blob getBlob(int columnIndex) throws  JdbcWrapperException
  {
      throw JdbcWrapperExceptionHelper.notImplemented("getBlob");
  }
  @Override
  public String getString(int columnIndex) throws  JdbcWrapperException
  {
	try {
		String s = resultSet.getString(columnIndex);
		wasNull = (s == null || resultSet.wasNull());
		return s;
	} catch (SQLException e) {
	  throw JdbcWrapperExceptionHelper.reportedSQLException(e);
	}
  }

  @Override
  public boolean getBoolean(int columnIndex) throws  JdbcWrapperException
  {
	try {
		boolean b = resultSet.getBoolean(columnIndex);
		// Primitive getters return 0 or false for SQL NULL, so only the driver's wasNull can tell
		// them apart. For example, getInt returning 0 sets the flag only when the column was
		// really NULL.
		wasNull = resultSet.wasNull();
		return b;
	} catch (SQLException e) {
	  throw JdbcWrapperExceptionHelper.reportedSQLException(e);
	}
  }

  @Override
  public int getInt(int columnIndex) throws  JdbcWrapperException
  {
	try {
		int i = resultSet.getInt(columnIndex);
		wasNull = resultSet.wasNull();
		return i;
	} catch (SQLException e) {
	  throw JdbcWrapperExceptionHelper.reportedSQLException(e);
	}
  }

  @Override
  public double getDouble(int columnIndex) throws  JdbcWrapperException
  {
	try {
		double d = resultSet.getDouble(columnIndex);
		wasNull = resultSet.wasNull();
		return d;
	} catch (SQLException e) {
	  throw JdbcWrapperExceptionHelper.reportedSQLException(e);
	}
  }

  @Override
  public BigDecimal getBigDecimal(int columnIndex) throws  JdbcWrapperException
  {
	try {
		BigDecimal bd = resultSet.getBigDecimal(columnIndex);
		wasNull = (bd == null || resultSet.wasNull());
		return bd;
	} catch (SQLException e) {
	  throw JdbcWrapperExceptionHelper.reportedSQLException(e);
	}
  }

  @Override
  public Timestamp getTimestamp(int columnIndex) throws  JdbcWrapperException
  {
	try {
		Timestamp ts = resultSet.getTimestamp(columnIndex);
		wasNull = (ts == null || resultSet.wasNull());
		return ts;
	} catch (SQLException e) {
	  throw JdbcWrapperExceptionHelper.reportedSQLException(e);
	}
  }

  @Override
  public Date getDate(int columnIndex) throws  JdbcWrapperException
  {
	try {
		Date d = resultSet.getDate(columnIndex);
		wasNull = (d == null || resultSet.wasNull());
		return d;
	} catch (SQLException e) {
	  throw JdbcWrapperExceptionHelper.reportedSQLException(e);
	}
  }
	
  @Override
  public Time getTime(int columnIndex) throws  JdbcWrapperException
  {
	try {
		Time t = resultSet.getTime(columnIndex);
		wasNull = (t == null || resultSet.wasNull());
		return t;
	} catch (SQLException e) {
	  throw JdbcWrapperExceptionHelper.reportedSQLException(e);
	}
  }

@Override
public WrapperResultSetMetaData getMetaData() throws WrapperException
{
	return null;
}

@Override
public boolean supportsConversions() throws WrapperException
{
	return true;
}

@Override
public WrapperWarning getWarnings() throws JdbcWrapperException
{
	try
	{
		// Only the message of the first warning in the chain is taken. The SQLWarning itself is
		// passed along with it.
		SQLWarning w = resultSet.getWarnings();
		if (w == null)
			return null;
		else
			return new WrapperWarning(w.getMessage(), w);
	} catch (SQLException e)
	{
		throw JdbcWrapperExceptionHelper.reportedSQLException(e);
	}
}

@Override
public boolean isClosed()
{
	return isClosed;
}

Statement getStatement()
{
	return statement;
}

}
