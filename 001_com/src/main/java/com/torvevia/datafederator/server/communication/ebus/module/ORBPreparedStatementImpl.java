/*
 * Serves one prepared statement over CORBA. The constructor prepares the query through
 * QueryManager and keeps the returned LSStatementId, which the parameter, metadata, execute and
 * cancel calls pass back to QueryManager. Each executeQuery closes the previous result set and
 * registers a new ORBResultSetImpl servant in closeAdapter, so close() can cascade-close it. As on
 * the connection, client calls first go through notifyActivity to reset an optional idle worker
 * and mark the parent active. close() is moved to a CascadeCloseThread after a cancel or when the
 * session asks for asynchronous close; it then waits for the core statement to close, reports to
 * the parent adapter and deactivates this servant.
 */
package com.torvevia.datafederator.server.communication.ebus.module;

import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.LeSelectRemoteException;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBPreparedStatementPOA;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBResultSet;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBResultSetHelper;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBResultSetMetaData;
import com.torvevia.datafederator.server.api.LSConnection;
import com.torvevia.datafederator.server.communication.ebus.managers.querymanager.LSStatementId;
import com.torvevia.datafederator.server.communication.ebus.managers.querymanager.QueryManager;
import com.torvevia.datafederator.server.communicationinterface.module.CommFatalError;
import com.torvevia.datafederator.server.communicationinterface.module.CommModuleException;
import com.torvevia.datafederator.server.managers.LSManagerException;
import com.torvevia.datafederator.server.managers.schedulemanager.Scheduler;
import com.torvevia.datafederator.server.util.Constants;
import com.torvevia.datafederator.server.util.cascade.CascadeCloseAdapter;
import com.torvevia.datafederator.server.util.cascade.CascadeCloseCapable;
import com.torvevia.datafederator.server.util.cascade.CascadeCloseExceptionKeeper;
import com.torvevia.datafederator.server.util.cascade.CascadeCloseThread;
import com.torvevia.datafederator.server.util.cascade.CloseOnFaultWorker;
import org.omg.CORBA.IntHolder;
import org.omg.PortableServer.POA;
import com.sap.tracelog.TraceLog;

import java.sql.SQLException;
import java.util.Locale;

/**
 * The server side CORBA object implementing a prepared statement.
 *  
 */
public class ORBPreparedStatementImpl extends ORBPreparedStatementPOA implements CascadeCloseCapable {

	/**
	 * Install-parameter key for the idle timeout; a value of zero or less means no close-on-fault
	 * worker is created.
	 */
	private static final String IDLE_STATEMENT_TIMEOUT =
		"com.torvevia.datafederator.communication.ebus.module.idle_statement_timeout";
	/**
	 * Result set of the latest executeQuery, or null before the first run and after close; only
	 * one is kept at a time.
	 */
	private ORBResultSetImpl orbResultSet;
	private final LSConnection connection;
	private boolean isClosed;
	/**
	 * Once true it is never reset: later executeQuery calls fail with STATEMENT_CANCEL and close
	 * is always handed to a cascade thread.
	 */
	private boolean cancel;
	private final CascadeCloseAdapter parentAdapter;
	private final CascadeCloseAdapter closeAdapter;
	private final CloseOnFaultWorker worker;
	private boolean alreadyWarnedTooLate = false;
	/**
	 * Handle of the prepared query in the core engine, passed to each QueryManager call; close
	 * marks it to be closed and waits for it.
	 */
	LSStatementId lsPreparedStatementId;
	// context grouping the various context informations
	private ORBSessionContext context;

	/**
	 * Constructor building a PreparedStatement embedding.
	 * 
	 * @param connection the connection associated with this prepared statement
	 * @param query the query text
	 * @param parentAdapter the adapter to report closing to.
	 * @param context Instance of ORBSessionContext (for embedded threads)
	 * @exception SQLException if query statement is wrong
	 */
	public ORBPreparedStatementImpl(
		final LSConnection connection,
		final String query,
		final CascadeCloseAdapter parentAdapter,
		final ORBSessionContext context)
		throws SQLException {
		this.connection = connection;
		this.parentAdapter = parentAdapter;
		this.context = context;
		isClosed = false;
		cancel = false;
		orbResultSet = null;
		// Preparing before the adapter and worker exist means a bad query throws SQLException from
		// the constructor with no worker registered to clean up.
		lsPreparedStatementId = QueryManager.prepareThroughThreadPolicy(query, connection);
		closeAdapter = new CascadeCloseAdapter(this);
		final int timeout =
			EBUSModuleInstallParameters.getInstance().getInt(IDLE_STATEMENT_TIMEOUT);
		final CloseOnFaultWorker worker;
		if (timeout > 0) {
			worker = new CloseOnFaultWorker(this, timeout);
			Scheduler.getInstance().registerWorker(worker);
		} else {
			worker = null;
		}
		this.worker = worker;
	}

	/**
	 * Execute a prepared statement.
	 * 
	 * @param waitingTime holder receiving the waiting time of the execution
	 * @return ORBResultSet the CORBA resultset
	 * @exception LeSelectRemoteException if an error occurs
	 */
	public ORBResultSet executeQuery(IntHolder waitingTime) throws LeSelectRemoteException {
		try {
			notifyActivity();
			// A cancelled statement refuses to run again before any result set is touched.
			if (cancel) {
				throw ExceptionConverter.convert(new CommModuleException(EBUSModuleExceptionHelper.getLocalizedMessage("STATEMENT_CANCEL", connection.getLocale(), Constants.VOID_ARGUMENTS)));
			}
			// The previous result set is closed before the new execution, so at most one result
			// set per statement is open.
			if (orbResultSet != null) {
				orbResultSet.close(true);
				orbResultSet = null;
			}
			synchronized (this) {
				if (!isClosed) {
					final LSStatementId lsStatementId;
					// Runs the prepared query and gets a new statement id for its results; the
					// client's waitingTime holder is passed through.
					lsStatementId =
						QueryManager.execPreparedThroughThreadPolicyPrecreateExecutor(
							lsPreparedStatementId,
							context,
							waitingTime);
					final ORBResultSetImpl newOrbResultSet =
						new ORBResultSetImpl(
							lsStatementId,
							connection,
							closeAdapter,
							context.isAsyncClose());
					// Activates the new result set servant in this ORB before registering it with
					// the close adapter.
					newOrbResultSet._this(_orb());
					try {
						// When put returns false the result set is not kept and control falls
						// through to the STATEMENT_INACTIV error.
						if (closeAdapter.put(newOrbResultSet)) {
							orbResultSet = newOrbResultSet;
							return ORBResultSetHelper.narrow(_default_POA().servant_to_reference(orbResultSet));
						}
					} catch (RuntimeException e) {
						throw e;
					} catch (LeSelectRemoteException e) {
						throw e;
					} catch (Exception e) {
						throw (RuntimeException) new RuntimeException().initCause(e);
					}
				}
				// Reached both when the statement is closed and when closeAdapter refused the
				// result set.
				Locale userLocale = connection.getLocale();
				throw ExceptionConverter.convert(new CommModuleException(EBUSModuleExceptionHelper.getLocalizedMessage("STATEMENT_INACTIV", userLocale, Constants.VOID_ARGUMENTS)));
			}
		} catch (RuntimeException e) {
			TraceLog.Error(e, "Server error! Please report this logging entry. Trace: execute error at ");
			throw e;
		} catch (Error e) {
			TraceLog.Error(e, "Server error! Please report this logging entry. Trace: execute error at ");
			throw e;
		}
	}

	/**
	 * Cleanup and release specific resources used during prepared statement execution. Can be called
	 * several times without side effects.
	 * 
	 * @exception LeSelectRemoteException if an error occurs
	 */
	public void close() throws LeSelectRemoteException {
		try {
			LeSelectRemoteException remEx = null;
			// After a cancel, or in async mode, a call not already on a thread whose name contains
			// CascadeClose starts a cascade thread and returns at once.
			if (cancel || context.isAsyncClose()) {
				if (Thread.currentThread().getName().indexOf("CascadeClose") == -1) {
					new CascadeCloseThread(this, new HiddenRemoteExceptionLogger(this.getClass())).start();
					return;
				}
			}
			try {
				// Closes the result sets registered by executeQuery; failures are gathered into
				// remEx rather than stopping the close.
				closeAdapter.cascadeClose();
			} catch (CascadeCloseExceptionKeeper e) {
				TraceLog.S(e, "Exceptions in closing a resultset.");
				remEx = ExceptionConverter.unfold(remEx, e);
			}
			// Cleared even when the cascade failed, so the old result set is not closed again by a
			// later executeQuery.
			orbResultSet = null;
			synchronized (this) {
				// A repeated close returns here without repeating the core close or the
				// deactivation.
				if (isClosed) {
					return;
				}
				TraceLog.M("Closing PreparedStatement on LeSelect Core.");
				// Marks the core statement for closing, then blocks until it is closed; the flag
				// tells waitUntilClosed whether the caller is on a cascade thread.
				lsPreparedStatementId.setToBeClosed();
				try {
					lsPreparedStatementId.waitUntilClosed(Thread.currentThread().getName().indexOf("CascadeClose") != -1);
				} catch (SQLException e) {
					// A failure while waiting is merged into remEx so the close still finishes.
					if (remEx == null) {
						remEx = ExceptionConverter.convert(e);
					} else {
						remEx = ExceptionConverter.add(remEx, ExceptionConverter.convert(e));
					}
				}
				// The parent is told and isClosed is set even when waiting for the core close
				// failed.
				parentAdapter.closed(this);
				isClosed = true;
			}
			// Unregistered outside the lock; a failure is ignored so deactivation still happens.
			try {
				Scheduler.getInstance().unregisterWorker(worker);
			} catch (LSManagerException e) {
			}
			POA poa = _default_POA();
			byte[] id = null;
			try {
				// Both POA steps share one handler, so a failure in either yields the
				// deactivate_object message: a CommFatalError when no earlier error exists, else
				// an addition to remEx.
				id = poa.servant_to_id(this);
				poa.deactivate_object(id);
			} catch (Exception ex) {
				if (remEx == null) {
					throw new CommFatalError(EBUSModuleExceptionHelper.getLocalizedMessage("EXCEPTION", connection.getLocale(), new String[] { "deactivate_object" }), ex);
				} else {
					throw ExceptionConverter.add(
						remEx,
						ExceptionConverter.convert(
							new CommModuleException(
								EBUSModuleExceptionHelper.getLocalizedMessage("EXCEPTION", connection.getLocale(), new String[] { "deactivate_object" }),
								ex)));
				}
			}
			// Errors gathered earlier are thrown only after the servant has been deactivated.
			if (remEx != null) {
				throw remEx;
			}
		} catch (RuntimeException e) {
			TraceLog.Error(e, "Server error! Please report this logging entry.\n Trace: close error at ");
			throw e;
		} catch (Error e) {
			TraceLog.Error(e, "Server error! Please report this logging entry.\n Trace: close error at ");
			throw e;
		}
	}

	/**
	 * Getting the resultset meta data from prepared statement.
	 * 
	 * @return ORBResultSetMetaData the CORBA resultset meta data
	 * @exception LeSelectRemoteException if an error occurs
	 */
	public ORBResultSetMetaData getMetaData() throws LeSelectRemoteException {
		try {
			notifyActivity();
			ORBResultSetMetaData md;
			synchronized (this) {
				if (isClosed) {
					throw ExceptionConverter.convert(new CommModuleException(EBUSModuleExceptionHelper.getLocalizedMessage("STATEMENT_INACTIV", connection.getLocale(), Constants.VOID_ARGUMENTS)));
				}
				TraceLog.S("Requesting Prepared Statement MetaData ");
				try {
					// A fresh holder is used and its value is discarded, since the remote call
					// returns only the metadata.
					IntHolder waitingTime = new IntHolder();
					md = QueryManager.getMetaData(lsPreparedStatementId, waitingTime);
				} catch (SQLException e) {
					throw ExceptionConverter.convert(e);
				}
				TraceLog.S("Returning MetaData");
			}
			return md;
		} catch (RuntimeException e) {
			TraceLog.Error(e, "Server error! Please report this logging entry.\n Trace: get prepared statement metadata error at ");
			throw e;
		} catch (Error e) {
			TraceLog.Error(e, "Server error! Please report this logging entry.\n Trace: get prepared statement metadata error at ");
			throw e;
		}
	}

	/**
	 * Set a parameter in a prepared statement.
	 * 
	 * @param index the position index of this parameter
	 * @param value the parameter value
	 * @param type the SQL type to use(from Types)
	 * @param isNull set if null value
	 * @exception LeSelectRemoteException if an error occurs
	 */
	public void setParameter(int index, String value, int type, boolean isNull) throws LeSelectRemoteException {
		try {
			notifyActivity();
			// When isNull is set the value string is ignored and null is passed, with the SQL type
			// still supplied.
			if (isNull) {
				QueryManager.setParameter(lsPreparedStatementId, index, null, type);
			} else {
				QueryManager.setParameter(lsPreparedStatementId, index, value, type);
			}
		} catch (SQLException e) {
			// SQL errors are converted without logging; only runtime exceptions and errors reach
			// the server-error log.
			throw ExceptionConverter.convert(e);
		} catch (RuntimeException e) {
			TraceLog.Error(e, "Server error! Please report this logging entry.\n Trace: set parameter error at ");
			throw e;
		} catch (Error e) {
			TraceLog.Error(e, "Server error! Please report this logging entry.\n Trace: set parameter error at ");
			throw e;
		}
	}

	/**
	 * Clear all parameters.
	 * 
	 * @exception LeSelectRemoteException if an error occurs
	 */
	public void clearParameters() throws LeSelectRemoteException {
		try {
			notifyActivity();
			QueryManager.clearParameters(lsPreparedStatementId);
		} catch (SQLException e) {
			throw ExceptionConverter.convert(e);
		} catch (RuntimeException e) {
			TraceLog.Error(e, "Server error! Please report this logging entry.\n Trace: clear parameters error at ");
			throw e;
		} catch (Error e) {
			TraceLog.Error(e, "Server error! Please report this logging entry.\n Trace: clear parameters error at ");
			throw e;
		}
	}

	/**
	 * Cancel the current preprared statement executing task
	 */
	public void cancel() {
		try {
			notifyActivity();
			TraceLog.M("Cancel called on prepared statement.");
			// Set first so that any later executeQuery is refused even if cancelling below fails.
			cancel = true;
			// there may be no result set yet
			try {
				// A null result set throws NullPointerException, which is caught so the core
				// statement is still cancelled below.
				orbResultSet.cancel();
			} catch (NullPointerException n) {
			}
			// Cancels the prepared query in the core engine whether or not a result set existed.
			lsPreparedStatementId.cancel();
		} catch (RuntimeException e) {
			TraceLog.Error(e, "Server error! Please report this logging entry.\n Trace: cancel error at ");
			throw e;
		} catch (Error e) {
			TraceLog.Error(e, "Server error! Please report this logging entry.\n Trace: cancel error at ");
			throw e;
		}
	}

	/**
	 * Reset watching on this statement if needed.
	 */
	public final void notifyActivity() {
		// Same rule as on the connection: calls on threads whose name contains Scheduler do not
		// reset the idle timer.
		if (worker != null && Thread.currentThread().getName().indexOf("Scheduler")==-1) {
			try {
				worker.resetTimer();
			} catch (LSManagerException e) {
				// resetTimer failing means the worker has already fired for this statement; the
				// warning is logged once.
				if (!alreadyWarnedTooLate) {
					alreadyWarnedTooLate = true;
					TraceLog.Warning("A client has come too late. Its prepared statement was scheduled for a close on fault because of client inactivity.");
				}
			}
		}
		// Activity is passed to the parent adapter, the connection's close adapter, whether or not
		// this statement has a worker.
		parentAdapter.notifyActivity();
	}
}
