/*
 * Server-side prepared statement: the constructor asks the query engine for a request handler for
 * the SQL text and prepares it once, keeping the returned parameter set, which the typed setters
 * fill and each execution through the no-SQL execute methods reuses. Every implemented typed
 * setter funnels into setInternal, which checks the type, the 1-based index and the open state,
 * then stores the value as a string tagged with its wrapper type. Executing attaches an observer
 * to the handler, closes any earlier result set, runs the handler and copies the bound values into
 * the query context for monitoring; the no-argument form then blocks until the result set reports
 * it is open. Result metadata is read from the handler's result type without running the query.
 * Failures are logged and surfaced as LSDriverException built for the connection's locale.
 */
package com.torvevia.datafederator.server.api;

import com.torvevia.datafederator.common.ExceptionHelper;
import com.torvevia.datafederator.common.api.LSDriverException;
import com.torvevia.datafederator.common.api.LSPreparedStatement;
import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.common.api.LeSelectTypes;
import com.torvevia.datafederator.common.api.RSObserver;
import com.torvevia.datafederator.server.engine.QueryEngine;
import com.torvevia.datafederator.server.engine.QueryParameterSet;
import com.torvevia.datafederator.server.engine.ResultType;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LSDriverExceptionHelper;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.legacycore.UnknownLeSelectTypeException;
import com.torvevia.datafederator.server.monitoring.SchemaInfo;
import com.torvevia.datafederator.server.monitoring.TupleInfo;
import com.torvevia.datafederator.server.util.jdbc.GenericResultSetMetaData;
import com.torvevia.datafederator.server.util.jdbc.JdbcNotImplementedException;
import com.sap.tracelog.TraceLog;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * <code>LSPreparedStatementImpl</code> implements the {@link LSPreparedStatement} interface.
 */
public class LSPreparedStatementImpl extends LSStatementImpl implements LSPreparedStatement {
   // *** Private attributes ***
   private ConnectionContext connectionContext;
   /**
    * Slots, types and string values of the query's parameters as returned by prepare(); slots are
    * 0-based, and values stay bound across executions until clearParameters is called.
    */
   private QueryParameterSet parameters;


   // *** Constructors ***
   public LSPreparedStatementImpl(QueryEngine queryEngine, LSStatementListener listener, String query, LSConnection connection) throws LSDriverException {
      // The superclass stores the engine, listener and connection and starts with no result set
      // and not closed.
      super(queryEngine, listener, connection);

      connectionContext = connection.getConnectionContext();
      
      try {
         // No observer is given here; lsExecuteQuery(RSObserver) attaches one to this handler at
         // each execution.
         requestHandler = queryEngine.getRequestHandler(connection, query, null);
         parameters = requestHandler.prepare(); 
      } catch (LeSelectException lse) {
         TraceLog.Error(lse, lse);
         throw LSDriverExceptionHelper.create(lse, connection.getLocale());
      } catch (Exception e) {
         TraceLog.Error(e, e);
         LeSelectException lse = new LeSelectInternalException(e.getLocalizedMessage());
         lse.initCause(e);
         throw LSDriverExceptionHelper.create(lse, connection.getLocale());
      }

      if(TraceLog.S.wouldTrace()) TraceLog.S("Number of parameters: "+parameters.getNumberOfParameters());
   }

   // *** Public methods ***

   public LSResultSet lsExecuteQuery() throws LSDriverException{
      // The observer holds this statement, so its update call notifies this statement's monitor
      // and wakes the wait below.
      RSObserver observer = new RSObserverImpl(this);
      LSResultSet rs = lsExecuteQuery(observer);
      // Blocks the caller until the result set reports it is open, so the returned set is ready to
      // read.
      synchronized (this) {
         if (!resultSet.isOpened()) {
            try { wait(); } catch ( InterruptedException e ) {}
         }
      }
      return rs;
   }
   
   /* (non-Javadoc)
    * @see java.sql.PreparedStatement#executeQuery()
    */
   public ResultSet executeQuery() throws LSDriverException {
      return lsExecuteQuery();
   }

   /* (non-Javadoc)
    * @see java.sql.PreparedStatement#execute()
    */
   public boolean execute() throws LSDriverException {
      // lsExecuteQuery already stores the same result set in the field; true tells JDBC callers a
      // result set is always available.
      resultSet = lsExecuteQuery();
      return true;
   }
   
   /* (non-Javadoc)
    * @see java.sql.PreparedStatement#getMetaData()
    */
   public ResultSetMetaData getMetaData() throws LSDriverException {
      // Metadata comes from the prepared handler's result type, so it is available before any
      // execution; column positions are 0-based here.
      ResultType resultType = requestHandler.getResultType();
      int columnCount = resultType.getColumnCount();
      String[] metaColumnNames = new String[columnCount];
      int[] metaColumnTypes = new int[columnCount];
      int[] metaColumnSizes = new int[columnCount];
      int[] metaColumnScales = new int[columnCount];
      for (int i = 0; i < columnCount; i++) {
         metaColumnNames[i] = resultType.getColumnName(i);
         metaColumnSizes[i] = resultType.getColumnSize(i);
         metaColumnScales[i] = resultType.getScale(i);
         try {
            // A single column whose type cannot be converted aborts the whole call; no partial
            // metadata is returned.
            metaColumnTypes[i] =LSJdbcHelper.wrapperTypeToLeSelectType(resultType.getColumnType(i));
         } catch (LeSelectException lse) {
            TraceLog.Error(lse, lse);
            throw LSDriverExceptionHelper.create(lse, connection.getLocale()); 
         } catch (Exception e) {
            TraceLog.Error(e, e);
            LeSelectException lse = new LeSelectInternalException(e.getLocalizedMessage());
            lse.initCause(e);
            throw LSDriverExceptionHelper.create(lse, connection.getLocale());
         }
      }
      return new GenericResultSetMetaData(metaColumnNames,metaColumnTypes,metaColumnSizes,metaColumnScales);
   }
   
   /* (non-Javadoc)
    * @see java.sql.PreparedStatement#setNull(int, int)
    */
   public void setNull(int parameterIndex, int sqlType) throws LSDriverException {
      // The JDBC sqlType is not used: every null is bound with LeSelectTypes.NULL and a null
      // value.
      setInternal(parameterIndex, null, LeSelectTypes.NULL);
   }
      
   /* (non-Javadoc)
    * @see java.sql.PreparedStatement#setNull(int, int, java.lang.String)
    */
   public void setNull(int parameterIndex, int sqlType, String typeName) throws LSDriverException {
      // The type name is ignored as well; this is the same as the two-argument form.
      setNull(parameterIndex,sqlType);
   }
   
   /* (non-Javadoc)
    * @see java.sql.PreparedStatement#setString(int, java.lang.String)
    */
   public void setString(int parameterIndex, String x) throws LSDriverException {
      setInternal(parameterIndex, x, LeSelectTypes.VARCHAR);
   }
   
   /* (non-Javadoc)
    * @see java.sql.PreparedStatement#setBoolean(int, boolean)
    */
   public void setBoolean(int parameterIndex, boolean x) throws LSDriverException {
      // Booleans are stored as the text "true" or "false" tagged as BIT.
      setInternal(parameterIndex, Boolean.toString(x), LeSelectTypes.BIT);
   }
   
   /* (non-Javadoc)
    * @see java.sql.PreparedStatement#setByte(int, byte)
    */
   public void setByte(int parameterIndex, byte x) throws LSDriverException {
      // Bytes and shorts are widened to INTEGER, so (byte) -5 is stored as "-5".
      setInternal(parameterIndex, Byte.toString(x), LeSelectTypes.INTEGER);
   }
   
   /* (non-Javadoc)
    * @see java.sql.PreparedStatement#setShort(int, short)
    */
   public void setShort(int parameterIndex, short x) throws LSDriverException {
      setInternal(parameterIndex, Short.toString(x), LeSelectTypes.INTEGER);
   }
   
   /* (non-Javadoc)
    * @see java.sql.PreparedStatement#setInt(int, int)
    */
   public void setInt(int parameterIndex, int x) throws LSDriverException {
      setInternal(parameterIndex, Integer.toString(x), LeSelectTypes.INTEGER);
   }

   /* (non-Javadoc)
    * @see java.sql.PreparedStatement#setFloat(int, float)
    */
   public void setFloat(int parameterIndex, float x) throws LSDriverException {
      // Floats are tagged DOUBLE but keep the float's own text, so 0.1f is stored as "0.1".
      setInternal(parameterIndex, Float.toString(x), LeSelectTypes.DOUBLE);
   }
   
   /* (non-Javadoc)
    * @see java.sql.PreparedStatement#setDouble(int, double)
    */
   public void setDouble(int parameterIndex, double x) throws LSDriverException {
      setInternal(parameterIndex, Double.toString(x), LeSelectTypes.DOUBLE);
   }
   
   /* (non-Javadoc)
    * @see java.sql.PreparedStatement#setBigDecimal(int, java.math.BigDecimal)
    */
   public void setBigDecimal(int parameterIndex, BigDecimal x) throws LSDriverException {
      // setInternal turns the BigDecimal into its toString text.
      setInternal(parameterIndex, x, LeSelectTypes.DECIMAL);
   }
   
   /* (non-Javadoc)
    * @see java.sql.PreparedStatement#setDate(int, java.sql.Date)
    */
   public void setDate(int parameterIndex, Date x) throws LSDriverException {
      // Dates are bound as VARCHAR; setInternal's toString yields the yyyy-mm-dd form.
      setInternal(parameterIndex, x, LeSelectTypes.VARCHAR);
   }
   
   /* (non-Javadoc)
    * @see java.sql.PreparedStatement#setTime(int, java.sql.Time)
    */
   public void setTime(int parameterIndex, Time x) throws LSDriverException {
      // Bound as VARCHAR in the hh:mm:ss form produced by Time.toString.
      setInternal(parameterIndex, x, LeSelectTypes.VARCHAR);
   }
   
   /* (non-Javadoc)
    * @see java.sql.PreparedStatement#setTimestamp(int, java.sql.Timestamp)
    */
   public void setTimestamp(int parameterIndex, Timestamp x) throws LSDriverException {
      // Bound as VARCHAR in the yyyy-mm-dd hh:mm:ss.f form produced by Timestamp.toString.
      setInternal(parameterIndex, x, LeSelectTypes.VARCHAR);
   }
   
   /* (non-Javadoc)
    * @see java.sql.PreparedStatement#clearParameters()
    */
   public void clearParameters() throws LSDriverException {
      parameters.clearParameters();
   }
   
   /**
    * Common path for all typed setters: checks run in the order type, index, closed, so an
    * out-of-range index on a closed statement reports the range error.
    */
   public void setInternal(int parameterIndex,Object x,int lsValue) throws LSDriverException {
      try {
         // Rejecting unsupported types first keeps the trace call below from meeting an unknown
         // type code.
         if (!LeSelectTypes.isSupported(lsValue))
            throw new LSDriverException("Type value "+ lsValue + " is not supported by the Data Federator.");
         if (TraceLog.S.wouldTrace()) {
            try { TraceLog.S("Setting parameter " + parameterIndex + " to " + LSJdbcHelper.leSelectTypeName(lsValue) + " value " + x); }
            catch ( UnknownLeSelectTypeException uwte ) { throw new LeSelectFatalError("Internal error: Unknown LeSelect type " + lsValue); }
         }

         // Indexes are 1-based as in JDBC: with 3 parameters, 1 to 3 are accepted and 0 or 4 are
         // rejected.
         if (parameterIndex<1 || parameterIndex>parameters.getNumberOfParameters())
            throw new LSDriverException("Parameter index " + parameterIndex + " is out of range.");

         if (isClosed)
            throw new LSDriverException("Prepared statement has been closed.");

         try {
            // Shifts to the 0-based slot (index 1 goes to slot 0) and stores the value as text,
            // keeping null as null.
            parameters.setParameter(parameterIndex - 1, 
                  LSJdbcHelper.leSelectTypeToWrapperType(lsValue), x == null ? null : x.toString());
         } catch (LeSelectException lse) {
            throw LSDriverExceptionHelper.create(lse, connection.getLocale());
         }
      } catch (LSDriverException lde) {
        TraceLog.Error(lde, lde);
        throw lde;
     } catch (Exception e) {
        TraceLog.Error(e, e);
        LeSelectException lse = new LeSelectInternalException(e.getLocalizedMessage());
        lse.initCause(e);
        throw LSDriverExceptionHelper.create(lse, connection.getLocale());
     }
   }

   /* (non-Javadoc)
    * @see com.torvevia.datafederator.common.api.LSStatement#lsExecuteQuery(com.torvevia.datafederator.common.api.RSObserver)
    */
   public LSResultSet lsExecuteQuery(RSObserver rsObserver) throws LSDriverException {
      // The observer is attached before the closed check, then the handler prepared in the
      // constructor runs again with the currently bound values.
      requestHandler.setRSObserver(rsObserver);

      if (isClosed)
         throw new LSDriverException("Already closed");

      // Only one result set is open per statement; the previous one is closed before re-executing.
      if (resultSet != null) {
         if(TraceLog.S.wouldTrace()) TraceLog.S("Closing previous result set");
         resultSet.lsClose();
         resultSet = null;
      }

      try {
         resultSet = requestHandler.execute();
         // Parameter values are archived only after execute returns without error.
         setParameterInfo(requestHandler.getQueryContext());
      } catch (LeSelectException e) {
      throw LSDriverExceptionHelper.create(e, connection.getLocale());
      } catch (Exception e) {
         LeSelectException serverException = new LeSelectInternalException(e.getMessage());
         serverException.initCause(e);
         throw LSDriverExceptionHelper.create(serverException, connection.getLocale());
      }
      return resultSet;
   }

   // *** Monitoring ***

   /**
    * Archives prepared statement parameters in the query context
    * @param qc current query context
    */
   private void setParameterInfo(ServerQueryContext qc) {
      // Builds a monitoring row named P0, P1 and so on from 0-based slots, so a value set with
      // setString(1, "x") is recorded as P0 = "x".
      int nbOfParameters = parameters.getNumberOfParameters();
      SchemaInfo schemaInfo = new SchemaInfo(nbOfParameters);
      TupleInfo values = new TupleInfo(schemaInfo);
      for(int i=0; i<nbOfParameters; i++) {
         schemaInfo.setColumn(i,"P"+i,parameters.getType(i));
         values.setValue(i,parameters.getStringValue(i));
      }
      qc.getQueryInfo().setParameters(values);
   }

   /**
    * This setter and every stream, LOB, national-character, RowId and SQLXML setter below throw
    * JdbcNotImplementedException naming the called method.
    */
   public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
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

   public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
      throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
   }

   public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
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
