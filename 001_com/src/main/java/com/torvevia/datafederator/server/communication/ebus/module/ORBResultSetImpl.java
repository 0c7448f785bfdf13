package com.torvevia.datafederator.server.communication.ebus.module;

import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.BlobChunkHolder;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.DataChunk;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.LeSelectRemoteException;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBResultSetMetaData;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBResultSetPOA;
import com.torvevia.datafederator.common.password.FakeSAPPassport;
import com.torvevia.datafederator.server.api.LSConnection;
import com.torvevia.datafederator.server.communication.ebus.managers.querymanager.LSStatementId;
import com.torvevia.datafederator.server.communication.ebus.managers.querymanager.QueryManager;
import com.torvevia.datafederator.server.communicationinterface.module.CommFatalError;
import com.torvevia.datafederator.server.communicationinterface.module.CommModuleException;
import com.torvevia.datafederator.server.util.cascade.CascadeCloseAdapter;
import com.torvevia.datafederator.server.util.cascade.CascadeCloseCapable;
import org.omg.CORBA.IntHolder;
import org.omg.PortableServer.POA;
import com.sap.tracelog.Context;
import com.sap.tracelog.TraceLog;

import java.sql.SQLException;

/**
 * ORBResultSet communication implementation.<br/> Matches to an LSCommunication object.
 * 
 */
public class ORBResultSetImpl extends ORBResultSetPOA implements CascadeCloseCapable {

	/** Number of retries already made. */
	private int alreadyRetried = 0;

	/** The statement id in the query manager. */
	private final LSStatementId lsStatementId;

	/** The communication session. */
	private final LSConnection connection;

	/** Cascade close adaptor, that is the statement this result set is included in. */
	private final CascadeCloseAdapter parentAdapter;

	/** Is this close() called. */
	private boolean isClosed;

	/** Is the corresponding statement canceled. */
	private boolean cancel;

	/** The id of the last blob sent. */
	private int currentBlobId;

	/** Is asynchronous close activated. */
	private boolean asyncClose;

	/**
	 * Constructor.
	 * 
	 * @param id
	 *            the id of the statement in the query manager
	 * @param connection
	 *            the communication session
	 * @param parentAdapter
	 *            the parent statement
	 * @param asyncClose
	 *            If true, Asychronous close of the resultset is allowed.
	 * @throws LeSelectRemoteException
	 *             if unable to create this resultset
	 */
	public ORBResultSetImpl(LSStatementId id, LSConnection connection,
							CascadeCloseAdapter parentAdapter,
							boolean asyncClose)
			throws LeSelectRemoteException {
		// The id is kept for the whole life of the result set; every data, blob and close call
		// goes through it.
		lsStatementId = id;
		this.parentAdapter = parentAdapter;
		this.connection = connection;
		this.asyncClose = asyncClose;
		isClosed = false;
	}

	/** Get the corresponding result metadata from the communication object. */
	@Override
	public ORBResultSetMetaData getMetaData(IntHolder waitingTime) throws LeSelectRemoteException {

		// The passport lookup is built only when tracing is on, so normal calls pay nothing for
		// it.
		if (TraceLog.S.wouldTrace()) {
			TraceLog.S(
					"[Passport] ORBResultSetImpl.getMetaData - Action of SAP Passport is "
							+ FakeSAPPassport.actionOfPassport(Context.Info.get()
									.passport()));
		}

		try {
			// Activity is reported before the query manager call so an idle-timeout worker does
			// not close the statement while the client is still waiting for metadata.
			notifyActivity();

			try {
				final ORBResultSetMetaData md =
					QueryManager.getMetaData(
						lsStatementId,
						waitingTime);

				return md;
			} catch (SQLException e) {
				// SQL failures become remote exceptions for the client; runtime errors and Errors
				// are logged below and rethrown unchanged.
				throw ExceptionConverter.convert(e);
			}

		} catch (RuntimeException e) {
			TraceLog.Error(e, "Server error! Please report this logging entry.\n Trace: get result metadata error at ");
			throw e;
		} catch (Error e) {
			TraceLog.Error(e, "Server error! Please report this logging entry.\n Trace: get result metadata error at ");
			throw e;
		}
	}

	/**
	 * Get the corresponding data chunk from the communication object.
	 */
	@Override
	public DataChunk readData(IntHolder waitingTime) throws LeSelectRemoteException {
		if (TraceLog.S.wouldTrace()) {
			TraceLog.S(
					"[Passport] ORBResultSetImpl.readData - Action of SAP Passport is "
							+ FakeSAPPassport.actionOfPassport(Context.Info.get()
									.passport()));
		}

		try {
			// Reporting activity first defers the idle close even when the chunk takes long to
			// produce.
			notifyActivity();

			try {
				final DataChunk dc =
					QueryManager.getDataChunk(
						lsStatementId,
						waitingTime);

				return dc;
			} catch (SQLException e) {
				throw ExceptionConverter.convert(e);
			}
		} catch (RuntimeException e) {
			TraceLog.Error(e, "Server error! Please report this logging entry.\n Trace: get data error at ");
			throw e;
		} catch (Error e) {
			TraceLog.Error(e, "Server error! Please report this logging entry.\n Trace: get data error at ");
			throw e;
		}
	}

	public byte[] readBlobChunk(long blobId) throws LeSelectRemoteException {
		try {
			notifyActivity();
			// The id is narrowed to int, so only ids within int range are kept exactly;
			// nextBlobChunk reuses this value.
			currentBlobId = (int) blobId;
			// Passing true asks for the blob from its start, unlike nextBlobChunk which passes
			// false to continue it.
			final BlobChunkHolder blobChunkHolder =
				QueryManager.getBlobChunkManager(lsStatementId).getBlobChunk(
					currentBlobId,
					true);
			return blobChunkHolder.value;
		} catch (SQLException e) {
			throw ExceptionConverter.convert(e);
		} catch (RuntimeException e) {
			TraceLog.Error(e, "Server error! Please report this logging entry.\n Trace: read blob error at ");
			throw e;
		} catch (Error e) {
			TraceLog.Error(e, "Server error! Please report this logging entry.\n Trace: read blob error at ");
			throw e;
		}
	}

	public byte[] nextBlobChunk() throws LeSelectRemoteException {
		try {
			notifyActivity();
			// A negative id is refused as a bad call sequence before any chunk manager is reached.
			if (currentBlobId < 0) {
				throw new SQLException("Bad client call sequence.");
			}
			final BlobChunkHolder blobChunkHolder =
				QueryManager.getBlobChunkManager(lsStatementId).getBlobChunk(
					currentBlobId,
					false);

			return blobChunkHolder.value;
		} catch (SQLException e) {
			throw ExceptionConverter.convert(e);
		} catch (RuntimeException e) {
			TraceLog.Error(e, "Server error! Please report this logging entry.\n Trace: next blob error at ");
			throw e;
		} catch (Error e) {
			TraceLog.Error(e, "Server error! Please report this logging entry.\n Trace: next blob error at ");
			throw e;
		}
	}

	/**
	 * Close this resultset. Tell to the communication interface, the statement corresponding to this result set is closed.
	 */
	@Override
	public void close() throws LeSelectRemoteException {
		try {
			// Calls made from a cascade close thread force a wait; client calls may return early
			// when asynchronous close is on.
			if (Thread.currentThread().getName().indexOf("CascadeClose") == -1) {
				close(false);
			} else {
				close(true);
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
	 * Order matters: mark the statement to be closed, optionally wait, then flag closed and
	 * deactivate the servant; an exception from waiting is held until the end so deactivation
	 * still runs.
	 */
	public void close(final boolean forceWait) throws LeSelectRemoteException {
		LeSelectRemoteException remEx = null;
		// After a cancel only the cascade close thread may close, so a client call here does
		// nothing.
		if (cancel
				&& Thread.currentThread().getName().indexOf("CascadeClose") == -1) {
			// Do not close anything if cancelled. Must be closed by
			// the statement's thread.
			return;
		}

		lsStatementId.setToBeClosed();
		// With asynchronous close and no forced wait, the statement is only marked and the servant
		// stays active.
		if (asyncClose && !forceWait) {
			return;
		}
		try {
			// The flag tells the wait whether it runs inside a cascade close thread.
			lsStatementId.waitUntilClosed(Thread.currentThread().getName()
					.indexOf("CascadeClose") != -1);
		} catch (SQLException e) {
			// Wait failures after a cancel are expected and only traced, never thrown.
			if (!cancel) {
				remEx = ExceptionConverter.convert(e);
			} else if (TraceLog.S.wouldTrace()) { // Suppress pointless
				// exception
				TraceLog.S(
					e,
					"Ignored (not harmful) close() exception obtained after a cancel was sent:");
			}
		}

		if (cancel && Thread.currentThread().getName().indexOf("CascadeClose") == -1) {
			// If cancelled, don't remove the servant (objectId).
			// Must be removed by the statement's thread.
			return;
		}

		// The check and set of isClosed run under the lock so the parent is told and the servant
		// deactivated only once.
		synchronized (this) {
			if (isClosed) {
				// A repeat close still reports the wait failure it just got.
				if (remEx != null) {
					throw remEx;
				}
				return;
			}
			isClosed = true;

			parentAdapter.closed(this);
		}
		final POA poa = _default_POA();
		byte[] id = null;
		try {
			id = poa.servant_to_id(this);
			poa.deactivate_object(id);
		} catch (Exception ex) {
			// With no earlier failure, a deactivation failure is fatal; otherwise it is added to
			// the pending remote exception.
			if (remEx == null) {
				throw new CommFatalError(
						EBUSModuleExceptionHelper.getLocalizedMessage(
							"EXCEPTION",
							connection.getLocale(),
							new String[]{"deactivate_object"}),
						ex);
			}
			throw ExceptionConverter.add(remEx, ExceptionConverter.convert(new CommModuleException(
				EBUSModuleExceptionHelper.getLocalizedMessage(
					"EXCEPTION",
					connection.getLocale(),
					new String[]{"deactivate_object"}),
				ex)));
		}
		if (remEx != null) {
			throw remEx;
		}
	}

	/**
	 * The flag is set even when already closed, so a later close from a client thread returns
	 * without closing.
	 */
	final void cancel() {
		notifyActivity();
		cancel = true;
		if (isClosed) {
			return;
		}
		lsStatementId.cancel();
	}

	/** Notifies its parents of its activity to defer closing on inactivity. */
	@Override
	public final void notifyActivity() {
		parentAdapter.notifyActivity();
	}

}
