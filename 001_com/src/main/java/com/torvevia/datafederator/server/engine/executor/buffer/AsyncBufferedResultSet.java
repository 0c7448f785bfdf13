/*
 * Turns rows produced by a background AsyncBufferedResultSetThread into a forward-only cursor. The
 * constructor starts the thread. next() takes filled buffers from it through nextBuffer and copies
 * each row into the caller's outputs array. A state field marks three phases: before the first
 * buffer, reading, and finished.
 */
package com.torvevia.datafederator.server.engine.executor.buffer;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.QueryParameterSet;
import com.torvevia.datafederator.server.engine.executor.connector.ConnectorStatement;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.monitoring.SubmitExecutionInfo;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryContext;

public class AsyncBufferedResultSet {

	private Buffer buffer;

	private ValueHolder[] outputs;
	
	private AsyncBufferedResultSetThread thread;
	
	private int state = STATE_INIT;
	
	private static final int STATE_NEXT = 1;
	
	private static final int STATE_END = 2;
	
	private static final int STATE_INIT = -1;
	
	public AsyncBufferedResultSet(SubmitExecutionInfo executionContext, WrapperReference wr, ConnectorStatement ws, WrapperQuery wq, WrapperQueryContext wqc, ValueHolder[] outputs, QueryParameterSet queryParameters, int[] paramIndex) throws LeSelectException  {
		thread = new AsyncBufferedResultSetThread(executionContext, wr, ws, wq, wqc, outputs, queryParameters, paramIndex);
		this.outputs = outputs;
		thread.start();		
	}

	/**
	 * Blocks until the thread hands over a buffer; null means no more rows, and a failure stored
	 * by the thread is rethrown here.
	 */
	private boolean nextBuffer() throws LeSelectException {
		buffer = thread.nextBuffer();		
		if (buffer == null) {
			return false;
		} else {
			return true;
		}		
	}
	
	public boolean next() throws LeSelectException {		
		while (true) {
			switch (state) {
			case STATE_INIT:
				if (nextBuffer()) {
					state = STATE_NEXT;
				} else {
					state = STATE_END;
				}
				continue;
			case STATE_NEXT:
				if (buffer.forward()) {
					buffer.current(outputs, 0, outputs.length);
					return true;
				} else {
					// The current buffer is exhausted, so fetch the next one and step onto its
					// first row; a null buffer ends the cursor.
					if (nextBuffer() && buffer.forward()) {
						buffer.current(outputs, 0, outputs.length);
						return true;
					} else {
						state = STATE_END;
						return false;
					}
				}
			case STATE_END:
				return false;
			}
		}
	}

	public void close() {
		state = STATE_END;
		thread.setClosed();
	}

	/**
	 * Unlike close, the thread also stores a cancellation error, so a consumer waiting in
	 * nextBuffer throws.
	 */
	public void cancel() {
		state = STATE_END;
		thread.setCanceled();
	}
}
