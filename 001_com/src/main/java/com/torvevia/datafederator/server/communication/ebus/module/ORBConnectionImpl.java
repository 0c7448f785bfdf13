/*
 * Serves one client connection over CORBA by wrapping an LSConnection. Each client call first goes
 * through notifyActivity, which resets an optional idle-timeout worker and passes activity on to
 * the parent adapter. Statements and prepared statements are created as child servants and
 * registered in closeAdapter, so that close() can cascade-close them before closing the connection
 * itself. close() may hand its work to a CascadeCloseThread when the session asks for asynchronous
 * close or when children stay open. Otherwise it reports to parentAdapter, closes the LSConnection
 * and deactivates this servant in its POA, with isClosed read and written under the object's lock.
 */
package com.torvevia.datafederator.server.communication.ebus.module;

import com.torvevia.datafederator.common.api.LSDriverException;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.LeSelectRemoteException;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.NullableWString;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBConnectionPOA;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBPreparedStatement;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBPreparedStatementHelper;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBStatement;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBStatementHelper;
import com.torvevia.datafederator.server.api.LSConnection;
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
import org.omg.PortableServer.POA;
import com.sap.tracelog.TraceLog;

import java.sql.SQLException;
import java.util.Locale;

/**
 * ORB i/f to maintain an open Connection.
 *  
 */
public class ORBConnectionImpl extends ORBConnectionPOA implements CascadeCloseCapable {

	/**
	 * Install-parameter key for the idle timeout; a value of zero or less means no close-on-fault
	 * worker is created.
	 */
	private static final String IDLE_CONNECTION_TIMEOUT =
		"com.torvevia.datafederator.communication.ebus.module.idle_connection_timeout";
	private final LSConnection connection;
	/**
	 * Set once close has done its core steps; getStatement and getPreparedStatement check it under
	 * the lock and refuse new children once it is true.
	 */
	private boolean isClosed;
	private final CascadeCloseAdapter parentAdapter;
	/**
	 * Holds the statements opened on this connection: they receive it as their parent adapter and
	 * call closed on it, and cascadeClose in close() closes whatever is still registered.
	 */
	private final CascadeCloseAdapter closeAdapter;
	/**
	 * Null when the timeout is not positive, in which case notifyActivity skips the timer reset.
	 */
	private final CloseOnFaultWorker worker;
	/**
	 * Keeps the too-late warning to a single log entry per connection.
	 */
	private boolean alreadyWarnedTooLate = false;
	// context grouping the various context informations
	private ORBSessionContext context;

	/**
	 * Main constructor.
	 * 
	 * @param connection the connection to be embedded in this ORB Connection Object.
	 * @param parentAdapter the adapter to report closing to.
	 * @param context Instance of ORBSessionContext (for embedded threads)
	 */
	public ORBConnectionImpl(final LSConnection connection, final CascadeCloseAdapter parentAdapter, final ORBSessionContext context)
	{
		this.connection = connection;
		this.parentAdapter = parentAdapter;
		this.context = context;
		closeAdapter = new CascadeCloseAdapter(this);
		isClosed = false;
		// Read only at construction, so a changed parameter affects new connections, not ones
		// already open.
		final int timeout =
			EBUSModuleInstallParameters.getInstance().getInt(IDLE_CONNECTION_TIMEOUT);
		final CloseOnFaultWorker worker;
		// A positive timeout registers a CloseOnFaultWorker for this object with the global
		// scheduler; notifyActivity resets its timer on each client call.
		if (timeout > 0) {
			worker = new CloseOnFaultWorker(this, timeout);
			Scheduler.getInstance().registerWorker(worker);
		} else {
			worker = null;
		}
		this.worker = worker;
	}

	/**
	 * Creates an ORBStatementImpl on the connection encapsulated by this ORBConnectionImpl.
	 * 
	 * @return ORBStatement a CORBA object implementing a Statement
	 * @exception LeSelectRemoteException if an error occurs
	 */
	public ORBStatement getStatement() throws LeSelectRemoteException {
		try {
			// Activity is recorded before the closed check, so even a call on a closed connection
			// counts as client activity.
			notifyActivity();
			synchronized (this) {
				if (!isClosed) {
					final ORBStatementImpl st =
						new ORBStatementImpl(connection, closeAdapter, context);
					// Activates the new servant in this ORB before it is registered with the close
					// adapter and turned into a reference.
					st._this(_orb());
					try {
						// When put returns false no reference is returned and control falls
						// through to the CONN_CLOSED error below.
						if (closeAdapter.put(st)) {
							// servant_to_reference, not _this(): inside a request this ORB's _this() gives the invoked servant's reference.
							return ORBStatementHelper.narrow(_default_POA().servant_to_reference(st));
						}
					} catch (RuntimeException e) {
						throw e;
					} catch (LeSelectRemoteException e) {
						throw e;
					} catch (Exception e) {
						// Other checked exceptions, such as POA policy exceptions from
						// servant_to_reference, are wrapped as unchecked so the outer handler logs
						// them.
						throw (RuntimeException) new RuntimeException().initCause(e);
					}
				}
				// Reached both when the connection is already closed and when closeAdapter refused
				// the new statement.
				throw ExceptionConverter.convert(new CommModuleException(
					EBUSModuleExceptionHelper.getLocalizedMessage(
						"CONN_CLOSED",
						connection.getLocale(),
						Constants.VOID_ARGUMENTS)));
			}
		} catch (RuntimeException e) {
			// Runtime exceptions and errors are logged and rethrown unchanged to the ORB;
			// LeSelectRemoteException passes through without logging.
			TraceLog.Error(e, "Server error! Please report this logging entry. Trace: statement error at ");
			throw e;
		} catch (Error e) {
			TraceLog.Error(e, "Server error! Please report this logging entry. Trace: statement error at ");
			throw e;
		}
	}

	/**
	 * Creating and returning a ORBPreparedStatement based on the connection.
	 * 
	 * @param query the query text of this prepared statement
	 * @return ORBPreparedStatement the corresponding prepared statement
	 * @exception LeSelectRemoteException if an error occurs
	 */
	public ORBPreparedStatement getPreparedStatement(String query) throws LeSelectRemoteException {
		try {
			notifyActivity();
			synchronized (this) {
				if (!isClosed) {
					// The prepared-statement constructor prepares the query, so a bad query
					// surfaces here as SQLException and is converted to the remote exception type.
					try {
						final ORBPreparedStatementImpl st =
							new ORBPreparedStatementImpl(connection, query, closeAdapter, context);
						st._this(_orb());
						try {
							if (closeAdapter.put(st)) {
								return ORBPreparedStatementHelper.narrow(_default_POA().servant_to_reference(st));
							}
						} catch (RuntimeException e) {
							throw e;
						} catch (LeSelectRemoteException e) {
							throw e;
						} catch (Exception e) {
							throw (RuntimeException) new RuntimeException().initCause(e);
						}
					} catch (SQLException e) {
						throw ExceptionConverter.convert(e);
					}
				}
				throw ExceptionConverter.convert(new CommModuleException(
					EBUSModuleExceptionHelper.getLocalizedMessage(
						"CONN_CLOSED",
						connection.getLocale(),
						Constants.VOID_ARGUMENTS)));
			}
		} catch (RuntimeException e) {
			TraceLog.Error(e, "Server error! Please report this logging entry. Trace: prepare error at ");
			throw e;
		} catch (Error e) {
			TraceLog.Error(e, "Server error! Please report this logging entry. Trace: prepare error at ");
			throw e;
		}
	}
	
	
	/**
	 * Return the catalog of this connection.
	 * 
	 * @return NullableWString the catalog name.
	 */
	public NullableWString getCatalog() {
		try {
			notifyActivity();
			String catalog = connection.getCatalog();
			boolean isNull = false;
			// A null catalog is sent as an empty string with isNull set, because the wire type
			// carries nullness as a separate flag.
			if (catalog == null) {
				catalog = "";
				isNull = true;
			}
			return new NullableWString(catalog, isNull);
		} catch (RuntimeException e) {
			TraceLog.Error(e, "Server error! Please report this logging entry. Trace: get catalog error at ");
			throw e;
		} catch (Error e) {
			TraceLog.Error(e, "Server error! Please report this logging entry. Trace: get catalog error at ");
			throw e;
		}
	}

	/**
	 * Set connection's catalog to value.
	 * 
	 * @param catalog the catalog's name
	 * @param catalogIsNull if catalog name is null
	 * @exception LeSelectRemoteException if an error occurs
	 */
	public void setCatalog(String catalog, boolean catalogIsNull)
		throws LeSelectRemoteException {
		try {
			notifyActivity();
			String userCatalog = catalog;
			// Reverse of getCatalog: when the flag is set the string is ignored and null is passed
			// to the connection.
			if (catalogIsNull) {
				userCatalog = null;
			}
			// The context class loader is switched to this class's loader only for the setCatalog
			// call and restored in finally, also when it fails.
			ClassLoader saveCl = Thread.currentThread().getContextClassLoader();
			try {
				Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
				connection.setCatalog(userCatalog);
			} catch (LSDriverException dex) {
				throw ExceptionConverter.convert(dex);
			} finally {
				Thread.currentThread().setContextClassLoader(saveCl);
			}
		} catch (RuntimeException e) {
			TraceLog.Error(e, "Server error! Please report this logging entry. Trace: set catalog error at ");
			throw e;
		} catch (Error e) {
			TraceLog.Error(e, "Server error! Please report this logging entry. Trace: set catalog error at ");
			throw e;
		}
	}

	/**
	 * Closes the connection to the remote server.
	 * 
	 * @exception LeSelectRemoteException if an error occurs
	 */
	public synchronized void close() throws LeSelectRemoteException {
		try {
			LeSelectRemoteException remEx = null;
			TraceLog.S("Start close connection.");
			// With async close on, a call not already on a thread whose name contains CascadeClose
			// starts a CascadeCloseThread and returns at once, leaving the work to that thread.
			if (context.isAsyncClose() && Thread.currentThread().getName().indexOf("CascadeClose")==-1)
			{
				new CascadeCloseThread(this, new HiddenRemoteExceptionLogger(this.getClass())).start();
				return;
			}
			try {
				// Child statements are closed first; their failures are gathered into remEx
				// instead of stopping the close.
				int count = closeAdapter.cascadeClose();
				TraceLog.S("Closed "+count+" statements");
			} catch (CascadeCloseExceptionKeeper e) {
				TraceLog.S("Exceptions in some open statements of this connection.");
				remEx = ExceptionConverter.unfold(remEx, e);
			}
			// Children that did not close stop the rest: on a cascade thread only a warning is
			// logged, otherwise a new cascade thread is started to try again, and either way this
			// call returns with the connection still open.
			if (closeAdapter.getClosablesNumber() != 0) {
				TraceLog.S("Still some unclosed statements.");
				if (Thread.currentThread().getName().indexOf("CascadeClose")!=-1) {
					TraceLog.Warning(
						"Statements are still open after an asynchronous connection close. " +
						"This may be an internal error. Server state may show a connection still open and some objects may not be freed from memory until a server shutdown is performed.");
				}
				else {
					// exit immediately here
					// and call another close thread later on, when all statements are indeed closed
					new CascadeCloseThread(this, new HiddenRemoteExceptionLogger(this.getClass())).start();
				}
				return;
			}
			synchronized (this) {
				// A repeated close does nothing more, though failures gathered from the children
				// in this call are still thrown.
				if (isClosed) {
					if (remEx!=null) {
						throw remEx;
					}
					return;
				}
				try {
					// A failure to unregister the worker is ignored so that closing goes on.
					Scheduler.getInstance().unregisterWorker(worker);
				} catch (LSManagerException ex) {
				}
				// inform the parent adapter that it can forget us
				parentAdapter.closed(this);
				// Set before the underlying connection is closed, so a failure in the following
				// steps still leaves this object marked closed.
				isClosed = true;
				TraceLog.M("Closing client connection ["+connection.toString()+"] to Data Federator server.");
				// The locale is captured before connection.close because the error messages below
				// are built after the connection is closed.
				Locale userLocale = connection.getLocale();
				connection.close();
				POA poa = _default_POA();
				byte[] id = null;
				try {
					// If the id cannot be found, a CommFatalError is thrown when no earlier error
					// exists, otherwise the failure is appended to remEx; in both cases
					// deactivation is skipped.
					id = poa.servant_to_id(this);
				} catch (Exception ex) {
					if (remEx == null) {
						throw new CommFatalError(EBUSModuleExceptionHelper.getLocalizedMessage("EXCEPTION", userLocale, new String[] {"servant_to_id"}), ex);
					} else {
						throw ExceptionConverter.add(
						remEx,
						ExceptionConverter.convert(
							new CommModuleException(
								EBUSModuleExceptionHelper.getLocalizedMessage("EXCEPTION", userLocale, new String[] {"servant_to_id"}),
								ex)));
					}
				}
				try {
					// Deactivating the servant stops the POA from dispatching further requests to
					// this object.
					poa.deactivate_object(id);
				} catch (Exception ex) {
					if (remEx == null) {
						throw new CommFatalError(EBUSModuleExceptionHelper.getLocalizedMessage("EXCEPTION", userLocale, new String[] {"deactivate_object"}), ex);
					} else {
						throw ExceptionConverter.add(
						remEx,
						ExceptionConverter.convert(
							new CommModuleException(
								EBUSModuleExceptionHelper.getLocalizedMessage("EXCEPTION", userLocale, new String[] {"deactivate_object"}),
								ex)));
					}
				}
				// Child-close failures are thrown only after the connection itself has been closed
				// and deactivated.
				if (remEx != null) {
					throw remEx;
				}
			}
		} catch (RuntimeException e) {
			TraceLog.Error(e, "Server error! Please report this logging entry. Trace: close error at ");
			throw e;
		} catch (Error e) {
			TraceLog.Error(e, "Server error! Please report this logging entry. Trace: close error at ");
			throw e;
		}
	}

	/**
	 * Runs close() and swallows every failure: a remote exception is logged as a warning and any
	 * other throwable is dropped, having already been logged inside close.
	 */
	public void asyncClose() {
		try {
			close();
		} catch (LeSelectRemoteException e) {
			TraceLog.Warning(e, "Error intercepted at close! Trace: close error at ");
		} catch (Throwable t) {
			// unneeded neither warning nor logging!
		}
	}

	/**
	 * Reset watching on this connection if needed.
	 */
	public final void notifyActivity() {
		// Calls made on threads whose name contains Scheduler do not reset the idle timer, so work
		// done on scheduler threads is not counted as client activity.
		if (worker != null && Thread.currentThread().getName().indexOf("Scheduler")==-1) {
			try {
				worker.resetTimer();
			} catch (LSManagerException e) {
				// resetTimer failing means the worker has already fired for this connection; the
				// warning is logged once and the call goes on.
				if (!alreadyWarnedTooLate) {
					alreadyWarnedTooLate = true;
					TraceLog.Warning("A client has come too late. Its connection was scheduled for a close on fault because of client inactivity.");
				}
			}
		}
		// Activity is passed to the parent adapter whether or not this object has its own worker.
		parentAdapter.notifyActivity();
	}

}
