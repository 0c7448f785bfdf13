/*
 * Holds one driver prepared statement made on a connection, along with a pending SQL exception and
 * a cancel flag, so that query executions built from it can reuse the statement. The constructor
 * prepares the query under this class's class loader. getStatement and getMetaData first report a
 * pending error or cancellation, then hand out the statement or turn its column metadata into ORB
 * structures. Errors raised during close are chained into one pending exception by setException,
 * and getException hands that exception out once. Closing is synchronized and nulls the statement,
 * so a second close does nothing.
 */
package com.torvevia.datafederator.server.communication.ebus.managers.threadpolicymanager;

import com.torvevia.datafederator.common.api.LSDriverException;
import com.torvevia.datafederator.common.api.LSPreparedStatement;
import com.torvevia.datafederator.common.api.LSStatement;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBResultSetColumnMetaData;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBResultSetMetaData;
import com.torvevia.datafederator.server.api.LSConnection;
import com.torvevia.datafederator.server.communication.ebus.managers.querymanager.AbstractMaster;
import com.torvevia.datafederator.server.communication.ebus.managers.querymanager.LSStatementId;
import com.torvevia.datafederator.server.managers.LSManagerExceptionHelper;
import com.torvevia.datafederator.server.managers.LSManagerFatalError;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Locale;

/**
 * Keeps reference on a prepared statement and its state.
 *
 */
public class PreparedStatementMaster extends AbstractMaster implements LSStatementId, ExceptionKeeper {

	private LSConnection lsConnection;
	
	/**
	 * Driver statement prepared once in the constructor; setToBeClosed sets it to null after
	 * closing it.
	 */
	private LSPreparedStatement       preparedStatement;

	private String query;

	/**
	 * Pending error: later errors are chained onto it with setNextException, and reading it
	 * through getException clears it.
	 */
	private SQLException exception;

	/**
	 * Set by cancel and never cleared, so every later getStatement or getMetaData call throws a
	 * cancel exception.
	 */
	private boolean cancel;
	
	public PreparedStatementMaster(String query, LSConnection lsConnection) throws LSDriverException {
		this.lsConnection = lsConnection;
		
        // Saved so the finally block restores the caller's context class loader even when
        // preparation throws.
        ClassLoader saveCl = null;

        try {
        	saveCl = Thread.currentThread().getContextClassLoader();
            // Preparation runs with this class's loader as the context loader, so anything the
            // driver loads through the thread context loader resolves against it.
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());       	
            // An LSDriverException from preparation leaves the constructor, so no master exists
            // for a query that failed to prepare.
            preparedStatement = this.lsConnection.lsPrepareStatement(query);        	
        } finally {
            Thread.currentThread().setContextClassLoader(saveCl);
        }        
   
		this.query = query;
		this.exception = null;
		this.cancel    = false;
	}
    /**
     * Sets Query as closeable and closes the Statement.
     */
	public synchronized void setToBeClosed() {
	    if (preparedStatement != null) {
	        try {
	            preparedStatement.close();
	        } catch (SQLException e) {
	            // A close failure is kept as the pending exception rather than thrown, so the
	            // caller of this close does not see it; the next getStatement or waitUntilClosed
	            // will.
	            setException(e);
	        }
	        // Set to null even when close failed, so a repeated call does not close again.
	        preparedStatement = null;
	    }
	}

	/**
	 * Simple flag, it does not cancel query execution.
	 */
	public final void cancel() {
	    this.cancel = true;
	}

	public final String getQuery() {
		return query;
	}

	protected final LSStatement getStatement() throws SQLException {
		// The unsynchronized check avoids locking when nothing is pending; getException then takes
		// and clears the error under the lock, and the null check on exc covers another thread
		// taking it first.
		if (exception != null) {
		    SQLException exc = getException();
		    if (exc != null) {
		        // On cancel, the cancel exception goes first and the original error is chained
		        // after it: a driver error E is thrown as cancel followed by E.
		        if (cancel) {
		            // and Statement.cancel()
		            SQLException lse = LSManagerExceptionHelper.getCancelException(getConnection().getLocale());
		            lse.setNextException(exc);
		            exc = lse;
		        }
		        // exception is thrown, so return to client
		        throw exc;
		    }
		}
		
		if (cancel) {
		    // Statement.cancel()
		    throw LSManagerExceptionHelper.getCancelException(getConnection().getLocale());
		}
		return preparedStatement;
	}
	
	/**
	 * Throws the pending exception, if any; does not block.
	 *
	 * @throws SQLException the pending exception.  
	 */
	public void waitUntilClosed(boolean waitOnCancel) throws SQLException {
	     // Reads and clears any pending error, so a second call after one throw returns normally.
	     if (exception != null) {
	        SQLException e = getException();
	        if (e != null) {
	            throw e;
	        }
	    }
	}
	
    protected ORBResultSetMetaData getMetaData() throws SQLException {
        // metadata if : canceled
        if (cancel) {
            // Statement.cancel()
            throw LSManagerExceptionHelper.getCancelException(getConnection().getLocale());
        }

        // JDBC column indexes start at 1, hence i + 1 while filling the 0-based array; with 3
        // columns, slots 0 to 2 hold columns 1 to 3.
        ResultSetMetaData meta = preparedStatement.getMetaData();

        int nbrOfColumns = meta.getColumnCount();
        ORBResultSetColumnMetaData[] resultMD = new ORBResultSetColumnMetaData[nbrOfColumns];
        for (int i = 0; i < nbrOfColumns; i++) {
            // String concatenation turns a null name or table into the text "null" instead of
            // passing null on.
            String name = "" + meta.getColumnName(i + 1);
            int resultType = meta.getColumnType(i + 1);
            String table = "" + meta.getTableName(i + 1);
            int size = meta.getColumnDisplaySize(i + 1);
            int precision = meta.getPrecision(i + 1);
            int scale = meta.getScale(i + 1);
            resultMD[i] = new ORBResultSetColumnMetaData(name, resultType,
                    table, size, precision, scale);
        }
        return new ORBResultSetMetaData(resultMD, false/* can't determine scroll type */);
    }
	
    // Implements ExceptionKeeper
    //////////////////////////////////////
    /**
     * Sets the Exception.
     *
     * @param e the Exception to set.
     */
    public synchronized void setException(SQLException e) {
        // A second error is chained behind the first rather than replacing it, so the first error
        // stays at the head of the chain.
        if (exception != null) {
            exception.setNextException(e);
        }
        else {
            exception = e;
        }
    }

    /**
     * Gets the Exception and clears it.
     *
     * @return the Exception, <code>null</code> if none.
     */
    public synchronized SQLException getException() {
        // Take-and-clear, so each pending error reaches exactly one caller.
        SQLException e = exception;
        exception = null;
        return e;
    }
	
	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.
	 * communication.ebus.managers.querymanager.LSStatementId
	 * #getConnection()
	 */
	public LSConnection getConnection() {
		return lsConnection;
	}
	
	/**
	 * Not supported for prepared statements: always throws an internal error.
	 */
	public final void setCanNotAnticipateClose() {

        // Bad call
        throw new LSManagerFatalError(LSManagerExceptionHelper.COMPONENT, Locale.getDefault(), "INTERNAL_ERROR", new String[] { "Bad call" });
	}
	
	/**
	 * A prepared statement holder reserves no data chunk memory.
	 */
	public long getReservedMemory() {
		return 0;
	}

}
