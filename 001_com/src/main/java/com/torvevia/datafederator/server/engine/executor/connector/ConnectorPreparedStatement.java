/*
 * Holds a wrapper prepared statement together with the query it was prepared from. Each execution
 * binds a parameter set and wraps the returned rows in a RemoteResultSet that expects the query's
 * result types. Close and cancel log wrapper failures instead of throwing them, so cleanup paths
 * keep going.
 */
package com.torvevia.datafederator.server.engine.executor.connector;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectExceptionHelper;
import com.torvevia.datafederator.server.monitoring.SubmitExecutionInfo;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperPreparedStatement;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryParameterSet;
import com.sap.tracelog.TraceLog;

public class ConnectorPreparedStatement {

	private WrapperQuery wq;
	private WrapperPreparedStatement wps;
	private WrapperReference we;
	
	protected ConnectorPreparedStatement(WrapperReference wrapperReference, WrapperPreparedStatement statement, WrapperQuery wrapperQuery) {
		we = wrapperReference;
		wps = statement;
		wq=wrapperQuery;
	}
	
	public void close() {
		try {
			wps.close();
		} catch (WrapperException e) {
			// Only WrapperException is caught; other runtime exceptions from the wrapper reach the
			// caller.
			TraceLog.S(e, "An error occurred while trying to close a "+" wrapper statement: "+e.getMessage());
		}
	}

	public void cancel() {
		try {
			wps.cancel();
		} catch (WrapperException e) {
			TraceLog.S(e, "An error occurred while trying to close a "+" wrapper statement: "+e.getMessage());
		}
	}

	/**
	 * The expected result types come from the query stored at preparation, so every execution is
	 * read with the same column types. A WrapperException is mapped to a LeSelectException for
	 * this wrapper reference.
	 */
	public ConnectorResultSet execute(WrapperQueryParameterSet parameters, SubmitExecutionInfo submitExecutionContext) throws LeSelectException {
		try {
			return new RemoteResultSet(we, wps.execute(parameters), wq.getExpectedResultTypes(), submitExecutionContext);
		} catch (WrapperException e) {
			throw LeSelectExceptionHelper.createFromWrapper(we, e);
		}
	}
}
