/*
 * Runs a connector query on its own thread and streams the rows to a consumer through two buffers
 * guarded by buffer1Monitor. run() writes rows into buffer2; when it fills, the producer waits
 * until buffer1 is empty or read to capacity, then swaps the two and notifies. nextBuffer() is the
 * consumer side: it wakes the producer and waits for a buffer to be handed over. After the last
 * row the remaining buffer is published, and buffer1 is set to null once it has been read, which
 * the consumer sees as the end; errors, close and cancel pass through the same monitor.
 */
package com.torvevia.datafederator.server.engine.executor.buffer;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.QueryEngineExceptionHelper;
import com.torvevia.datafederator.server.engine.QueryParameterSet;
import com.torvevia.datafederator.server.engine.executor.NodeType;
import com.torvevia.datafederator.server.engine.executor.SubmitUtil;
import com.torvevia.datafederator.server.engine.executor.connector.ConnectorResultSet;
import com.torvevia.datafederator.server.engine.executor.connector.ConnectorStatement;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.monitoring.SubmitExecutionInfo;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryContext;
import com.torvevia.datafederator.wrappers.Common.DSRPassportHelper;
import com.sap.tracelog.Context;
import com.sap.tracelog.Scope;
import com.sap.tracelog.TraceLog;

import java.sql.SQLWarning;

public class AsyncBufferedResultSetThread extends Thread {
	private static final String THREAD_DESC = "Executes submit in a separate thread";
	static final String THREAD_NAME = AsyncBufferedResultSetThread.class.toString();

	/**
	 * Row capacity given to each of the two buffers.
	 */
	private static final int BUFFER_SIZE = 100;

	private ConnectorStatement ws;

	private ConnectorResultSet wrs;

	private WrapperQuery wq;

	private WrapperQueryContext wqc;

	private SubmitExecutionInfo executionContext;

	private Buffer buffer1 = null;

	private Buffer buffer2 = null;

	private Object buffer1Monitor = new Object();

	/**
	 * Set by run() on a query failure or by setCanceled; nextBuffer rethrows it to the consumer.
	 */
	private LeSelectException exception = null;

	private boolean isClosed = false;

	private ValueHolder[] vh = null;

	private boolean isCanceled = false;
	
	protected int[] paramIndex;
	
	protected QueryParameterSet queryParameters;
	
	private Context.AsyncStepSpec tracelogAsyncStepSpec; 

	AsyncBufferedResultSetThread(SubmitExecutionInfo executionContext, WrapperReference wr, ConnectorStatement ws, WrapperQuery wq, WrapperQueryContext wqc, ValueHolder[] vhs, QueryParameterSet queryParameters, int[] paramIndex) throws LeSelectException {
		super(THREAD_NAME);
		this.executionContext = executionContext;

		this.ws = ws;
		this.wq = wq;
		this.wqc = wqc;
		this.queryParameters = queryParameters;
		this.paramIndex = paramIndex;

		// Private holders of the same types as the outputs, so reading a row from the connector
		// does not write into the array the consumer is reading.
		vh = new ValueHolder[vhs.length];
		int[] types = new int[vhs.length];
		for (int i = 0; i < vh.length; i++) {
			vh[i] = ValueHolder.createValueHolder(vhs[i].getType());
			types[i] = vhs[i].getType();
		}
		buffer1 = new Buffer(types, BUFFER_SIZE);
		buffer2 = new Buffer(types, BUFFER_SIZE);
		tracelogAsyncStepSpec = Context.Updater.get().makeAsyncStepSpec();
	}

	@Override
	public void run() {

		Scope.Scoper scoper = null;		
		try {

			// Trace the scope of this thread
			scoper = TraceLog.S.asyncStep(tracelogAsyncStepSpec, BufferManagerExceptionHelper.COMPONENT.toString(), THREAD_NAME).scope(THREAD_DESC);

			// Trace the action of the SAP Passport
			TraceLog.S("[Passport] MultiThreadedUnion.Reader.run - Action of SAP Passport is "+ DSRPassportHelper.actionOfPassport(Context.Info.get().passport()));

			// Used once to stop the response timer at the first row, so that timer measures the
			// time to the first row.
			boolean gotFirstTuple = false;

			// A close that arrives before the thread runs prevents the query from being sent at
			// all.
			if (isClosed) {
				return;
			}
			executionContext.startResponseTimer();
			executionContext.startSubmitting(); // No need to stop the submitting timer in exception case
			// Make the connector start the query
			SubmitUtil.logQuery(executionContext.getSubmitContext(), executionContext, NodeType.ASYNC_SUBMIT);
			wrs = ws.executeQuery(wq, wqc, executionContext);

			executionContext.startFetching(); // No need to stop the fetching timer in exception case

			synchronized (buffer1Monitor) {
				while (wrs.next()) {
					// check SQLWarning
					SQLWarning warnings = wrs.getWarnings();
					if (warnings != null) {
						TraceLog.Warning(warnings, "Connector result set warning: " + warnings.getMessage());
					}
					// End of check

					if (!gotFirstTuple) {
						executionContext.stopResponseTimer();
						gotFirstTuple = true;
					}
					if (isClosed) {
						wrs.close();
						return;
					}
					if (!buffer2.isFull()) {
						// common case
					} else {
						buffer2.rewind();
						// Wait while the consumer is part way through a non-empty buffer1; an
						// empty buffer1, as on the first swap, lets the swap happen at once.
						while ((buffer1.tell() != buffer1.capacity()) && (buffer1.size() != 0)) {
							if (isClosed) {
								wrs.close();
								return;
							}
							try {
								buffer1Monitor.wait();
								if (isClosed) {
									wrs.close();
									return;
								}
							} catch (InterruptedException e) {
								TraceLog.Warning(e, "Interrupt:");
								return;
							}
						}
						// The full buffer becomes buffer1 for the consumer, and the old buffer1 is
						// cleared to receive the next rows.
						Buffer tmp = buffer1;
						buffer1 = buffer2;
						buffer2 = tmp;
						buffer2.clear();
						buffer1Monitor.notify();
					}
					// copy the value holders
					for (int i = 0; i < vh.length; i++) {
						vh[i].readFrom(wrs, i);
					}
					buffer2.write(vh, 0, vh.length);
				}
			}
			wrs.close();

			// Unless buffer1 is still empty with tell() at -1, wait until the consumer has read it
			// to capacity, then publish the rewound buffer2 with the last rows; otherwise buffer2
			// is published directly.
			if ((buffer1.size() != 0) || (buffer1.tell() != -1)) {
				synchronized (buffer1Monitor) {
					buffer2.rewind();
					while (buffer1.tell() != buffer1.capacity()) {
						try {
							if (isClosed) {
								return;
							}
							buffer1Monitor.wait();
							if (isClosed) {
								return;
							}
						} catch (InterruptedException e) {
							TraceLog.Warning(e, "Interrupt:");
							return;
						}
					}
					buffer1 = buffer2;
					buffer1Monitor.notify();
				}
			} else { // Only local buffers were used
				synchronized (buffer1Monitor) {
					buffer2.rewind();
					buffer1 = buffer2;
					buffer1Monitor.notify();
				}
			}

			// An empty buffer1 is replaced by null at once; otherwise wait until the consumer has
			// read all size() rows, and only then does null signal that no data remains.
			if ((buffer1.size() == 0) && (buffer1.tell() == -1)) {
				synchronized (buffer1Monitor) {
					buffer1 = null;
					buffer1Monitor.notify();
				}
			} else {
				synchronized (buffer1Monitor) {
					while (buffer1.tell() != buffer1.size()) {
						try {
							if (isClosed) {
								return;
							}
							buffer1Monitor.wait();
							if (isClosed) {
								return;
							}
						} catch (InterruptedException e) {
							TraceLog.Warning(e, "Interrupt:");
							return;
						}
					}
					buffer1 = null;
					buffer1Monitor.notify();
				}
			}
		} catch (LeSelectException e) {
			// On cancellation the connector's error is replaced by the query-canceled error; the
			// notify wakes a consumer blocked in nextBuffer so it can throw.
			executionContext.setException(e);
			TraceLog.S(e, e.getMessage());
			if (isCanceled) {
				exception = QueryEngineExceptionHelper.queryCanceled();
			} else {
				exception = e;
			}
			synchronized (buffer1Monitor) {
				buffer1Monitor.notify();
			}
		} finally {
			// Scoper is closed in order to close tracelog Step
			if (scoper != null) {
				scoper.close();
			}
		}
	}

	/**
	 * The first notify wakes a producer waiting for buffer1 to be drained. The loop returns once
	 * buffer1 is null, or holds rows with tell() at -1. A stored exception is thrown even while
	 * waiting, and interrupts are ignored, so the call ends only with a buffer, with null at the
	 * end, or with an exception.
	 */
	Buffer nextBuffer() throws LeSelectException {
		synchronized (buffer1Monitor) {
			buffer1Monitor.notify();
			while ((buffer1 != null) && ((buffer1.tell() != -1) || (buffer1.size() == 0))) {
				if (exception != null) {
					throw exception;
				}
				try {
					buffer1Monitor.wait();
				} catch (InterruptedException e) {
					// keep waiting for the reader thread
				}
			}
			if (exception != null) {
				throw exception;
			} else {
				if (buffer1 == null) {
					return null;
				} else {
					return buffer1;
				}
			}
		}
	}

	public void setClosed() {
		synchronized (buffer1Monitor) {
			isClosed = true;
			buffer1Monitor.notifyAll();
		}
	}

	/**
	 * Also marks the thread closed, so run() stops at its next check, and sets the cancellation
	 * error that nextBuffer throws.
	 */
	public void setCanceled() {
		synchronized (buffer1Monitor) {
			isClosed = true;
			isCanceled = true;
			exception = QueryEngineExceptionHelper.queryCanceled();
			buffer1Monitor.notifyAll();
		}
	}

}
