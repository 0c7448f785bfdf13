/*
 * Wraps a single wrapper statement for one-off queries and updates on a connector. It keeps a
 * reference back to that connector, which temporary tables use to reach the expression translator
 * and the wrapper reference. Queries come back as RemoteResultSet typed by the query's expected
 * result types. Updates return the wrapper's count, and ConnectorTemporaryTable sends its CREATE,
 * INSERT and DROP statements through this path.
 */
package com.torvevia.datafederator.server.engine.executor.connector;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectExceptionHelper;
import com.torvevia.datafederator.server.monitoring.SubmitExecutionInfo;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryContext;
import com.torvevia.datafederator.spi.wrapper.WrapperStatement;
import com.sap.tracelog.TraceLog;

public class ConnectorStatement {

	private Connector wpc;
	private WrapperStatement ws;
	private WrapperReference we;
	
	protected ConnectorStatement(Connector connection, WrapperReference wrapperReference, WrapperStatement statement) {
		wpc = connection;
		we = wrapperReference;
		ws=statement;
	}
	
	/**
	 * Failures while closing or cancelling are logged and not thrown, so the caller's cleanup can
	 * go on.
	 */
	public void close() {
		try {
			ws.close();
		} catch (WrapperException e) {
			TraceLog.S(e, "An error occurred while trying to close a "+" wrapper statement: "+e.getMessage());
		}
	}

	public void cancel() {
		try {
			ws.cancel();
		} catch (WrapperException e) {
			TraceLog.S(e, "An error occurred while trying to close a "+" wrapper statement: "+e.getMessage());
		}
	}

	/**
	 * The result set is typed by query.getExpectedResultTypes() and not by the wrapper's own
	 * metadata. A WrapperException becomes a LeSelectException tagged with this statement's
	 * wrapper reference.
	 */
	public RemoteResultSet executeQuery(WrapperQuery query, WrapperQueryContext context, SubmitExecutionInfo executionContext) throws LeSelectException {
		try {
			return new RemoteResultSet(we, ws.executeQuery(query, context), query.getExpectedResultTypes(), executionContext);
		} catch (WrapperException e) {
			throw LeSelectExceptionHelper.createFromWrapper(we, e);
		}
	}

	/**
	 * Returns the count reported by the wrapper; ConnectorTemporaryTable ignores it.
	 */
	public int executeUpdate(WrapperQuery query, WrapperQueryContext context) throws LeSelectException {
		try {
			return ws.executeUpdate(query, context);
		} catch (WrapperException e) {
			throw LeSelectExceptionHelper.createFromWrapper(we, e);
		}
	}
	
	public Connector getWrapperProxyConnection() {
		return wpc;
	}
	
}
