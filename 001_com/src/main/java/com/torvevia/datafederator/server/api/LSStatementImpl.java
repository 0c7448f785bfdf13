/*
 * Plain statement that runs a SQL string through the query engine: each execution closes the
 * previous result set, obtains a fresh request handler for the text and observer, executes it and
 * keeps the result set and handler in protected fields that the prepared-statement subclass also
 * uses. The blocking lsExecuteQuery(String) passes an observer bound to this statement and waits
 * on its monitor until the result set reports open. Closing releases the result set and then the
 * handler, marks the statement closed and tells the listener; cancel forwards to the current
 * handler. Engine failures are logged and turned into LSDriverException in the connection's
 * locale.
 */
package com.torvevia.datafederator.server.api;

import com.torvevia.datafederator.common.ExceptionHelper;
import com.torvevia.datafederator.common.api.LSDriverException;
import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.common.api.LSStatement;
import com.torvevia.datafederator.common.api.RSObserver;
import com.torvevia.datafederator.server.engine.QueryEngine;
import com.torvevia.datafederator.server.engine.request.RequestHandler;
import com.torvevia.datafederator.server.legacycore.LSDriverExceptionHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.jdbc.AbstractStatement;
import com.torvevia.datafederator.server.util.jdbc.JdbcNotImplementedException;
import com.sap.tracelog.TraceLog;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * <code>LSStatementImpl</code> implements the {@link LSStatement} interface.
 */
public class LSStatementImpl extends AbstractStatement implements LSStatement {

   // *** Protected attributes ***

   protected QueryEngine queryEngine;
   /**
    * Current result; null before the first execution and after close or getMoreResults, and closed
    * before each new execution replaces it.
    */
   protected LSResultSet resultSet;
   protected LSConnection connection;
   protected ConnectionContext connectionContext;
   /**
    * Set only by lsClose; executions and the subclass setters refuse to run once it is true.
    */
   protected boolean isClosed;
   protected LSStatementListener listener;
   /**
    * Replaced by each SQL execution here; the prepared subclass sets it once in its constructor.
    */
   protected RequestHandler requestHandler;


   // *** Constructors ***

   /**
    * Create a new <code>LSStatementImpl</code>.
    * @param queryEngine <code>QueryEngine</code> implementation to use
    * @param listener    <code>Listener</code> to notify when closing this <code>LSStatementImpl</code>
    * @param connection  <code>LSConnection</code> from which this <code>LSStatementImpl</code> has been created
    */
   public LSStatementImpl(QueryEngine queryEngine, LSStatementListener listener, LSConnection connection) {
      // Nothing is sent to the engine here; the request handler is created on the first execution.
      this.listener = listener;
      this.queryEngine = queryEngine;
      this.connection = connection;

      connectionContext = connection.getConnectionContext();
      resultSet = null;
      isClosed = false;

      if(TraceLog.S.wouldTrace()) TraceLog.S("Statement is created");
   }

   /* (non-Javadoc)
    * @see com.torvevia.datafederator.common.api.LSStatement#lsExecuteQuery(java.lang.String, java.lang.String)
    */
   public LSResultSet lsExecuteQuery(String sql, String queryID) throws LSDriverException {
      // The query ID is not used; this runs the blocking lsExecuteQuery(String).
      return lsExecuteQuery(sql);
   }

   /* (non-Javadoc)
    * @see java.sql.Statement#executeQuery(java.lang.String)
    */
   public ResultSet executeQuery(String sql) throws LSDriverException {
      return lsExecuteQuery(sql);
   }

   /* (non-Javadoc)
    * @see com.torvevia.datafederator.common.api.LSStatement#lsClose()
    */
   public void lsClose() {
      // The result set is closed before its handler; a failure closing the handler is only logged,
      // and the statement is still marked closed and the listener notified.
      if(resultSet != null) {
         resultSet.lsClose();
         resultSet = null;
      }
      if(requestHandler != null) {
         try {
            requestHandler.close();
            requestHandler = null;
         }
         catch(Exception e) {
            TraceLog.Error(e, e);
         }
      }
     
      isClosed = true;
      listener.closed(this);

      if(TraceLog.S.wouldTrace()) TraceLog.S("Statement is closed");
   }

   /* (non-Javadoc)
    * @see com.torvevia.datafederator.common.api.LSStatement#close()
    */
   public void close() {
      lsClose();
   }

   /* (non-Javadoc)
    * @see com.torvevia.datafederator.common.api.LSStatement#cancel()
    */
   public void cancel() throws LSDriverException {
      // Does nothing before the first execution, when no handler exists yet.
      if(requestHandler!=null) {
         try {
            requestHandler.cancel();
         }
         catch(LeSelectException e) {
             TraceLog.Error(e, e);
            throw LSDriverExceptionHelper.create(e, connection.getLocale());
         }
         catch(Exception e) {
            TraceLog.Error(e, e);
            LeSelectException ie = new LeSelectInternalException(e.getLocalizedMessage());
            ie.initCause(e);
            throw LSDriverExceptionHelper.create(ie, connection.getLocale());
         }
      }
   }

   /* (non-Javadoc)
    * @see java.sql.Statement#execute(java.lang.String)
    */
   public boolean execute(String sql) throws LSDriverException {
      // Always reports a result set, since every execution here produces one.
      executeQuery(sql);
      return true;
   }

   public LSResultSet lsGetResultSet() throws LSDriverException {
      return resultSet;
   }

   /* (non-Javadoc)
    * @see java.sql.Statement#getResultSet()
    */
   public ResultSet getResultSet() throws LSDriverException {
      return lsGetResultSet();
   }

   /* (non-Javadoc)
    * @see java.sql.Statement#getMoreResults()
    */
   public boolean getMoreResults() {
      // Each execution yields a single result, so this closes it and reports that no further
      // result exists.
      if(resultSet != null) {
         resultSet.lsClose();
         resultSet = null;
      }
      return false;
  }

  /* (non-Javadoc)
    * @see java.sql.Statement#getConnection()
    */
   public Connection getConnection() throws LSDriverException {
      return connection;
   }

   /* (non-Javadoc)
    * @see java.sql.Statement#getMoreResults(int)
    */
   public boolean getMoreResults(int current) throws LSDriverException {
      // Only CLOSE_CURRENT_RESULT and CLOSE_ALL_RESULTS close the current set; KEEP_CURRENT_RESULT
      // leaves it open, and false is returned in every case.
      if(resultSet != null && (current == Statement.CLOSE_CURRENT_RESULT || current == Statement.CLOSE_ALL_RESULTS)) {
         resultSet.lsClose();
         resultSet = null;
      }
      return false;
   }



   /* (non-Javadoc)
    * @see com.torvevia.datafederator.common.api.LSStatement#lsExecuteQuery(java.lang.String, com.torvevia.datafederator.common.api.RSObserver)
    */
   public LSResultSet lsExecuteQuery(String sql, RSObserver observer) throws LSDriverException {

      if (isClosed)
         throw new LSDriverException("Statement: statement is closed");

      if (resultSet != null) {
         if(TraceLog.S.wouldTrace()) TraceLog.S("Closing previous result set");
         resultSet.lsClose();
         resultSet = null;
      }
      // Cleared first so that if getRequestHandler throws, the field stays null and a later cancel
      // does nothing.
      requestHandler = null;

      try {
         // The observer is handed to the engine with the SQL text, so it can report when the
         // result set opens.
         requestHandler = queryEngine.getRequestHandler(connection, sql, observer);
         resultSet = requestHandler.execute();
      } catch (LeSelectException ie) {
         TraceLog.Error(ie, ie);
         LSDriverException ee = LSDriverExceptionHelper.create(ie, connection.getLocale());
         throw ee;
      } catch (Exception e) {
          TraceLog.Error(e, e);
          LeSelectException ie = new LeSelectInternalException(e.getLocalizedMessage());
          ie.initCause(e);
          throw LSDriverExceptionHelper.create(ie, connection.getLocale());         
      }
      return resultSet;
   }


   /* (non-Javadoc)
    * @see com.torvevia.datafederator.common.api.LSStatement#lsExecuteQuery(java.lang.String)
    */
   public LSResultSet lsExecuteQuery(String sql) throws LSDriverException {
      // The observer holds this statement, so its update notifies the monitor waited on below.
      RSObserver observer = new RSObserverImpl(this);
      LSResultSet resultSet = lsExecuteQuery(sql, observer);
      // Blocks until the result set reports it is open before handing it to the caller.
      synchronized (this) {
         if (!resultSet.isOpened()) {
            try { wait(); } catch ( InterruptedException e ) {}
         }
      }
      return resultSet;
   }
   
   public boolean isClosed() throws SQLException {
      return isClosed;
   }

   /**
    * These JDBC pooling and wrapper methods are not supported and throw
    * JdbcNotImplementedException.
    */
   public boolean isPoolable() throws SQLException {
      throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
   }

   public void setPoolable(boolean poolable) throws SQLException {
      throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
   }

   public boolean isWrapperFor(Class<?> iface) throws SQLException {
      throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
   }

   public <T> T unwrap(Class<T> iface) throws SQLException {
      throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
   }
}
