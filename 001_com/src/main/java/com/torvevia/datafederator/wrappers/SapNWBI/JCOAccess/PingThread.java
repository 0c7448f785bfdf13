package com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess;

import com.torvevia.datafederator.wrappers.SapNWBI.JCOServer.RowIterator;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperConnection;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperExceptionHelper;
import com.sap.tracelog.Context;
import com.sap.tracelog.Scope;
import com.sap.tracelog.TraceLog;

/**
 * Class to implement a thread in charge of pinging the BW server. When the
 * thread end, a result is available. If the result was good, the gotResult
 * method returns <code>true</code>, else it returns <code>false</code>. If the
 * getExecutionException returns a non null exception, this indicates the run of
 * the thread throw an exception.
 */
public class PingThread extends Thread {

	// Ping thread name
	private static final String PING_THREAD_NAME = "PingThread";

	// Ping thread description.
	private static final String PING_THREAD_DESC = "Executes RFC for Ping in a separate thread";

	public static final String PING_RESULT_INT_COL_NAME = "INT";

	private static final int PING_RESULT_INT_COL_VALUE = 42;

	public static final String PING_RESULT_CHAR_COL_NAME = "CHAR";

	private static final String PING_RESULT_CHAR_COL_VALUE = "TESTRECORD";

	private SapNWBIWrapperConnection nwConnection;

	private Exception executionException;

	private boolean gotResult;

	private Context.AsyncStepSpec tracelogAsyncStepSpec;

	public PingThread(
			SapNWBIWrapperConnection nwConnection) {
		// Ping thread name
		super(PING_THREAD_NAME);

		this.nwConnection = nwConnection;
		// Create tracelog async step
		tracelogAsyncStepSpec = Context.Updater.get().makeAsyncStepSpec();
	}

	/**
	 * On success, an empty result or unexpected values leave gotResult false with no exception;
	 * the caller treats that as a wrong reply.
	 */
	@Override
	public void run() {

		// Required to execute RFC Ping Function
		RowIterator pingIterator = null;
		SapNWBIData biData = null;
		Scope.Scoper scoper = null;
		try {
			// Create tracelog async step and open scope
			scoper = TraceLog.S
					.asyncStep(tracelogAsyncStepSpec,
							SapNWBIWrapperExceptionHelper.COMPONENT.toString(),
							getName()).scope(PING_THREAD_DESC);
			// Create connection to BW system
			biData = new SapNWBIData(nwConnection);
			pingIterator = biData.ping(nwConnection.getParameters());

			if (pingIterator.hasNext()) {
				FieldReader reader = pingIterator.next();

				int intValue = reader.getInt(PING_RESULT_INT_COL_NAME);
				String charValue = reader.getString(PING_RESULT_CHAR_COL_NAME);
				// The ping counts as good only when the first row carries both expected test
				// values.
				if (intValue == PING_RESULT_INT_COL_VALUE
						&& PING_RESULT_CHAR_COL_VALUE.equals(charValue)) {
					// Indicates ping has succeeded.
					gotResult = true;
				}
			}
		} catch (Exception e) {
			// Log exception, setup flag and do cleanup work
			TraceLog.Error(e, "Error during ping command");
			executionException = e;
			// Release JCO connection and associated iterator
			if (pingIterator != null) {
				pingIterator.close();
			}
			if (biData != null) {
				biData.close();
			}
			return;
		} finally {
			// Close tracelog scope.
			if (scoper != null) {
				scoper.close();
			}
		}
		// Release JCO connection and associated iterator
		pingIterator.close();
		biData.close();
	}

	/**
	 * Return an exception thrown by the run method of this thread. If
	 * <code>null</code>, means no exception was thrown.
	 *
	 * @return The execution exception or <code>null</code> if no exception was
	 *         thrown.
	 */
	public Exception getExecutionException() {
		return executionException;
	}

	/**
	 * Says if the ping command succeeded. This means a good ping result without
	 * any exception. If an exception was threw, the result is false.
	 *
	 * @return <code>true</code> if a good ping result was obtained,
	 *         <code>false</code> else.
	 */
	public boolean gotResult() {
		return gotResult;
	}

}
