package com.torvevia.datafederator.server.communication.ebus.module;

import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.LeSelectRemoteException;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBResultSet;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBResultSetHelper;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBStatementPOA;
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

/**
 * ORBStatement communication implementation.<br/> Matches to an LSCommunication object.
 * 
 */
public class ORBStatementImpl extends ORBStatementPOA implements CascadeCloseCapable {

	/** Key of the parameter providing this module timeout for client lock-up. */
	private static final String IDLE_STATEMENT_TIMEOUT = "com.torvevia.datafederator.communication.ebus.module.idle_statement_timeout";	

	/** The communication session. */
	private final LSConnection connection;

	/** The current cursor. */
	private ORBResultSetImpl orbResultSet;

	/** Is this statement closed. */
	private boolean isClosed;

	/** Is this statement canceled. */
	private boolean cancel;

	/** Cascade close adaptor of the parent connection. */
	private final CascadeCloseAdapter parentAdapter;

	/** Cascade close adaptor for the result sets of this statement. */
	private final CascadeCloseAdapter closeAdapter;

	/** Keeps track of this statement's activity to prevent it from remaining too long inactive (when added into a scheduler). */
	private final CloseOnFaultWorker worker;

	/** Set to true when first logged after an abnormal release by client. */
	private boolean alreadyWarnedTooLate = false;

	/** Session context (chunck size and async close). */
	private ORBSessionContext context;

	/**
	 * Constructor.
	 * 
	 * @param connection
	 *            the connection
	 * @param parentAdapter
	 *            the connection adaptor needed to signal this statement has been closed
	 * @param context
	 *            the client session parameters.
	 */
	public ORBStatementImpl(final LSConnection connection, final CascadeCloseAdapter parentAdapter, final ORBSessionContext context) {
		this.connection = connection;
		this.parentAdapter = parentAdapter;
		this.context = context;
		orbResultSet = null;
		isClosed = false;
		cancel = false;
        // Result sets of this statement register with this adapter so close can close them in
        // cascade.
        closeAdapter = new CascadeCloseAdapter(this);
        
        // Prepare this statement next life cycle by defaulting the closing worker
        final int statementTimeout = EBUSModuleInstallParameters.getInstance().getInt(IDLE_STATEMENT_TIMEOUT);
		CloseOnFaultWorker theWorker = null;
        // A timeout of zero or less disables the idle close: no worker is created and
        // notifyActivity skips the timer.
        if (statementTimeout > 0) {
        	theWorker = new CloseOnFaultWorker(this, statementTimeout);
        	Scheduler.getInstance().registerWorker(theWorker);
        }
        worker = theWorker;
	}

	/** Executes this statement on the COMMUNICATION. */
	@Override
	public ORBResultSet executeQuery(final String query, final IntHolder waitingTime) throws LeSelectRemoteException {
		try {
			notifyActivity();
			if (cancel) {
				throw ExceptionConverter.convert(new CommModuleException(EBUSModuleExceptionHelper.getLocalizedMessage(
					"STATEMENT_CANCEL",
					connection.getLocale(),
					Constants.VOID_ARGUMENTS)));
			}

			// Only one result set is open at a time; the previous one is closed with a forced wait
			// before a new query runs.
			if (orbResultSet != null) {
				orbResultSet.close(true);
				orbResultSet = null;
			}
			// Executing under the lock keeps close from marking the statement closed between the
			// check and the registration of the new result set.
			synchronized (this) {
				if (isClosed) {
					throw ExceptionConverter.convert(new CommModuleException(EBUSModuleExceptionHelper.getLocalizedMessage(
						"STATEMENT_INACTIV",
						connection.getLocale(),
						Constants.VOID_ARGUMENTS)));
				}
				final LSStatementId lsStatementId =
					QueryManager.execThroughThreadPolicyPrecreateExecutor(
						query,
						connection,
						context,
						waitingTime);
				final ORBResultSetImpl newOrbResultSet =
					new ORBResultSetImpl(
						lsStatementId,
						connection,
						closeAdapter,
						context.isAsyncClose());
				// The servant is attached to the ORB before registration; it is activated when its
				// reference is taken.
				newOrbResultSet._this(_orb());
				try {
					// put returns false when the adapter no longer accepts children, which is
					// reported as an inactive statement.
					if (closeAdapter.put(newOrbResultSet)) {
						orbResultSet = newOrbResultSet;
						// servant_to_reference, not _this(): inside a request this ORB's _this() gives the invoked servant's reference.
						return ORBResultSetHelper.narrow(_default_POA().servant_to_reference(orbResultSet));
					}
				} catch(final RuntimeException e) {
					throw e;
				} catch(final LeSelectRemoteException e) {
					throw e;					
				} catch(final Exception e) {				
					// Checked exceptions other than remote ones are wrapped so the outer handler
					// logs them.
					throw(RuntimeException)new RuntimeException().initCause(e);
				}
				// The result set could not be registered: the statement is no longer active
				throw ExceptionConverter.convert(new CommModuleException(EBUSModuleExceptionHelper.getLocalizedMessage(
					"STATEMENT_INACTIV",
					connection.getLocale(),
					Constants.VOID_ARGUMENTS)));
			}
		} catch (RuntimeException e) {
			TraceLog.Error(e, "Server error! Please report this logging entry. Trace: execute error at ");
			throw e;
		} catch (Error e) {
			TraceLog.Error(e, "Server error! Please report this logging entry. Trace: execute error at ");
			throw e;
		}
	}

	/** Close this statement. Tell to the communication that the session is closed. */
	@Override
	public void close() throws LeSelectRemoteException {
		try {

			LeSelectRemoteException remEx = null;
			// Cancelled or asynchronous statements are closed on a separate cascade close thread;
			// that thread runs this method again and goes on past this test.
			if (cancel || context.isAsyncClose())  {// close asynchronously unless already in a cascade close thread
				if (Thread.currentThread().getName().indexOf("CascadeClose") == -1) {
					TraceLog.S("Asynchronous close started in Thread " + Thread.currentThread().getName());
					CascadeCloseThread closeThread;
                    closeThread = new CascadeCloseThread(this, new HiddenRemoteExceptionLogger(getClass()));
                    closeThread.start();
					return;
				}
			}
			try {
				// Result sets are closed before the statement so their own close completes first;
				// their failures are kept and thrown at the end.
				closeAdapter.cascadeClose();
			} catch (CascadeCloseExceptionKeeper e) {
				TraceLog.S("Exceptions in closing a resultset.");
				remEx = ExceptionConverter.unfold(remEx, e);
			}
			orbResultSet = null;

			synchronized (this) {
				if (isClosed) {
					if (remEx != null) {
						throw remEx;
					}
					return;
				}
				isClosed = true;

				parentAdapter.closed(this);
			}

			// Unregistering the idle worker comes after closing is recorded; a failure here is
			// ignored.
			try {
				Scheduler.getInstance().unregisterWorker(worker);
			} catch(LSManagerException e) {
			    // Not critical.
			}

			final POA poa = _default_POA();
			byte[] id = null;
			try {
				id = poa.servant_to_id(this);
				poa.deactivate_object(id);
			} catch (Exception ex) {
				// A deactivation failure is fatal only if nothing failed before; otherwise both
				// are reported together.
				if (remEx == null) {
					throw new CommFatalError(
								EBUSModuleExceptionHelper.getLocalizedMessage(
									"EXCEPTION",
									connection.getLocale(),
									new String[]{"deactivate_object"})
								,
								ex);
				}
				throw ExceptionConverter.add(
					remEx,
					ExceptionConverter.convert(new CommModuleException(EBUSModuleExceptionHelper.getLocalizedMessage(
						"EXCEPTION",
						connection.getLocale(),
						new String[]{"deactivate_object"}), ex)));
			}
			if (remEx != null) {
				throw remEx;
			}
		} catch (RuntimeException e) {
			TraceLog.Error(e, "Server error! Please report this logging entry. Trace: close error at ");
			throw e;
		} catch (Error e) {
			TraceLog.Error(e, "Server error! Please report this logging entry. Trace: close error at ");
			throw e;
		}
	}
	
    /** Cancel this statement. Tell to the communication to cancel a server command.
     *  Cascading close of the result set remains under the statement's thread responsability. */
    public void cancel() {
		try {
			notifyActivity();
			TraceLog.M("Cancel called on statement.");
			cancel = true;
			// There may be no result set yet
			try {
			    // Before the first query orbResultSet is null, and the resulting exception is
			    // swallowed.
			    orbResultSet.cancel();
			} catch (NullPointerException n) {
			    // ignore
			}
		} catch (RuntimeException e) {
			TraceLog.Error(e, "Server error! Please report this logging entry. Trace: cancel error at ");
			throw e;
		} catch (Error e) {
			TraceLog.Error(e, "Server error! Please report this logging entry. Trace: cancel error at ");
			throw e;
		}
    }

    /**
     * Notifies its parents of its activity to defer closing on inactivity.
     */
    @Override
    public final void notifyActivity() {
    	// Client activity on this statement will stop the server timer.
    	if (worker != null) {
    	    // Calls from a scheduler thread do not reset the timer, so the idle-close worker
    	    // cannot keep the statement alive itself.
    	    if (Thread.currentThread().getName().indexOf("Scheduler") == -1) {
				// Prevent a scheduler from memorizing its own activity as client one!
    	        try {
    	            worker.resetTimer();
    	        } catch(LSManagerException e) {
    	            // Just warn about it once.
    	            if (!alreadyWarnedTooLate) {
					    alreadyWarnedTooLate = true;
					    TraceLog.Warning("A client has come too late. Its statement was scheduled for a close on fault because of client inactivity.");
    	            }
    	        }
    	    }
    	}
    	
    	// Propagate this event upward anyway.
		parentAdapter.notifyActivity();
    }

}
