package com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess;

import com.torvevia.datafederator.wrappers.Common.DSRPassportHelper;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOServer.JCOPackageDispatcherHandler;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperException;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperExceptionHelper;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.tracelog.Context;
import com.sap.tracelog.Scope;
import com.sap.tracelog.TraceLog;

/**
 * JCoRFCLauncherThread is a thread used to execute a RFC. The RFC execution is
 * done into the thread to avoid blocking the caller. Errors and the end of
 * data are reported to the JCOPackageDispatcherHandler instance.
 * 
 * The caller can wait for the end of the execution with waitFinished.
 * 
 */
public class JCORFCLauncherThread extends Thread {
	// Thread name
	private static final String THREAD_NAME = "DF-JCoRFCLauncherThread";

	// Description
	private static final String THREAD_DESC = "Executes RFC in a separate thread";

	JCoFunction function;

	private JCoDestination jcoDestination;

	JCOPackageDispatcherHandler callbackHandler;

	Object sync = new Object();

	boolean finished = false;

	private SapNWBIQueryID queryID;

	private Context.AsyncStepSpec tracelogAsyncStepSpec;

	private boolean displayRuntimeInfo = false;

	private boolean checkEndOfData;

	/**
	 * The tracelog async step is created here, on the caller's thread, so that run can attach its
	 * scope to the caller's trace context.
	 */
	public JCORFCLauncherThread(JCoDestination jcoDestination,
			JCoFunction function,
			JCOPackageDispatcherHandler callbackHandler,
			SapNWBIQueryID queryID, boolean checkEndOfData) {
		super(THREAD_NAME);
		this.jcoDestination = jcoDestination;
		this.function = function;
		this.callbackHandler = callbackHandler;
		this.queryID = queryID;
		// Create tracelog async step
		tracelogAsyncStepSpec = Context.Updater.get().makeAsyncStepSpec();
		this.checkEndOfData = checkEndOfData;
	}

	public boolean doDisplayRuntimeInfo() {
		return displayRuntimeInfo;
	}

	public void setDisplayRuntimeInfo(boolean displayRuntimeInfo) {
		this.displayRuntimeInfo = displayRuntimeInfo;
	}

	/**
	 * Every path that ends normally or with a JCo, ABAP or runtime exception calls
	 * notifyFinished, so waitFinished always returns.
	 */
	public void run() {
		Scope.Scoper scoper = null;
		try {
			// Create tracelog async step and open scope
			scoper = TraceLog.S.asyncStep(tracelogAsyncStepSpec,
					SapNWBIWrapperExceptionHelper.COMPONENT.toString(),
					getName()).scope(THREAD_DESC);

			if (TraceLog.S.wouldTrace())
				TraceLog
						.S(
								"[Passport] JCORFCLauncherThread.run - Action of SAP Passport is "
										+ DSRPassportHelper
												.actionOfPassport(Context.Info.get()
														.passport()));

			TraceLog.S("Start RFC to read data");
			function.execute(jcoDestination);
			TraceLog.S("End RFC to read data");

			// Read messages from E_T_MSG table
			JCoTable messages = function.getTableParameterList().getTable(
					"E_T_MSG");
			SapNWBIWrapperException rootException = null;
			SapNWBIWrapperException currentException = null;
			for (int i = 0; i < messages.getNumRows(); i++) {
				messages.setRow(i);
				String msg = messages.getString("MESSAGE");
				switch (messages.getChar("TYPE")) {

				case 'E': {
					// Chain errors behind the first one
					SapNWBIWrapperException e = SapNWBIWrapperExceptionHelper
							.reportedRFCError(msg);
					// Errors are linked through initCause into one chain whose head is the first
					// error, so the handler receives all E rows as a single exception.
					if (rootException == null) {
						rootException = e;
						currentException = e;
					} else {
						currentException.initCause(e);
						currentException = e;
					}
					// Log incoming error
					TraceLog.Error(msg);
					break;
				}
				case 'W':
					// Map warning as tracelog warning
					TraceLog.Warning(msg);
					break;
				case 'I':
					// Map information as tracelog message
					TraceLog.M(msg);
					break;
				default:
					TraceLog.Warning("Unknown E_T_MSG type: "
							+ messages.getChar("TYPE"));
					TraceLog.Warning(msg);
				}

			}
			// Read export parameters
			JCoParameterList exportList = function.getExportParameterList();
			// A non-zero E_ERROR means that an error occurred on BW side.
			int eError = exportList.getInt("E_ERROR");
			// An E_ERROR of 99 is mapped to an unreachable callback server; any other non-zero
			// value becomes a generic reported RFC error.
			if (eError != 0) {
				SapNWBIWrapperException e;
				if (eError == SapNWBIWrapperExceptionHelper.RFC_ERROR_CODE_NO_CALLBACK_SERVER) {
					e = SapNWBIWrapperExceptionHelper
							.callbackServerNotReachable();
				} else {
					e = SapNWBIWrapperExceptionHelper.reportedRFCError(eError);
				}
				if (rootException == null) {
					rootException = e;
				} else {
					// Appended after the last message error; currentException is not null here
					// because rootException is set only together with it.
					currentException.initCause(e);
				}
			}
			if (rootException != null) {
				// Dispatch captured exception
				callbackHandler.functionExecutionException(queryID,
						rootException);
			} else if (checkEndOfData) {
				long nrows = 0;
				if (exportList.isInitialized("E_NUM_ROWS"))
					nrows = exportList.getLong("E_NUM_ROWS");
				if (nrows == 0) {
					callbackHandler.setClosingState(queryID);
				}
			}
			// Trace runtime information
			if (displayRuntimeInfo) {
				// Older BW installations may not have this export
				// parameter, so check that it exists.
				if (exportList.getMetaData().hasField(
						"E_S_RUNTIME_INFORMATION")) {
					JCoStructure rt = exportList
							.getStructure("E_S_RUNTIME_INFORMATION");
					// Trace runtime information
					String msg = "Execution time for subquery " + queryID
							+ ": " + "seconds in facade ("
							+ "RUNTIME_FACADE"
							+ ") = "
							+ rt.getDouble("RUNTIME_FACADE") + ", "
							+ "seconds in datamanager ("
							+ "RUNTIME_DM" + ")"
							+ " = " + rt.getDouble("RUNTIME_DM") + ", "
							+ "session unique ID (" + "SESSIONUID"
							+ ") = " + rt.getString("SESSIONUID");
					TraceLog.M(msg);
				} else {
					TraceLog.Warning("Export parameter "
							+ "E_S_RUNTIME_INFORMATION"
							+ " has not been found. Please update "
							+ "your SAP BW installation if you want to log the BW execution time.");
				}
			}
			// Set finished flag
			this.notifyFinished();
		} catch (AbapException e) {

			TraceLog.Error(e, "AbapException with key: " + e.getKey());

			// Push AbapException to callback handler
			callbackHandler.functionExecutionException(queryID,
					SapNWBIWrapperExceptionHelper.reportedJCoException(e));
			// Set finished flag
			this.notifyFinished();
		} catch (JCoException e) {

			TraceLog.Error(e, "JCoException with key: " + e.getKey());

			// Push JCo exception to callback handler
			callbackHandler.functionExecutionException(queryID,
					SapNWBIWrapperExceptionHelper.reportedJCoException(e));
			// Set finished flag
			this.notifyFinished();
		} catch (RuntimeException e) {

			TraceLog.Error(e, "Unexpected exception during RFC execution");

			try {
				// Push unexpected exception to callback handler
				callbackHandler.functionExecutionException(queryID,
						SapNWBIWrapperExceptionHelper.internalError(String
								.valueOf(e), e));
			} finally {
				// Set finished flag
				this.notifyFinished();
			}
		} finally {
			// Close tracelog scope.
			if (scoper != null) {
				scoper.close();
			}
		}
	}

	/**
	 * Sets the flag inside the monitor so a waiter cannot miss the notification between its check
	 * and its wait.
	 */
	void notifyFinished() {
		synchronized (sync) {
			finished = true;
			sync.notify();
		}
	}

	/**
	 * An interrupt is logged and the wait resumes, so this returns only once finished is true.
	 */
	void waitFinished() {
		synchronized (sync) {
			while (!finished) {
				try {
					sync.wait();
				} catch (InterruptedException e) {
					TraceLog.M(e, "Wait end of launcher thread interrupted");
				}
			}
		}
	}
}
