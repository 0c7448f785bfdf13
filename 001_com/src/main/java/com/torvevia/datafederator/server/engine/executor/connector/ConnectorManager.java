/*
 * Tracks every connector opened while one query runs so that all of them can be closed together.
 * Each call opens a new connector on the session that the query session returns for the reference.
 * Closing logs and skips any failure, so one bad connector does not stop the rest from closing.
 */
package com.torvevia.datafederator.server.engine.executor.connector;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.core.WrapperSession;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.List;

public class ConnectorManager {
	
	private List<Connector> connectors;
	private ServerQueryContext queryContext;
	
	public ConnectorManager(ServerQueryContext context) throws LeSelectException {
		queryContext = context;
		connectors = new ArrayList<Connector>();
	}

	/**
	 * No caching: two calls with the same reference give two separate connectors, both kept for
	 * close.
	 */
	public Connector getWrapperConnection(WrapperReference wrapperReference) throws LeSelectException {
		WrapperSession ws = queryContext.getQuerySession().getWrapperSession(wrapperReference);
		Connector c = new Connector(wrapperReference, ws);
		connectors.add(c);
		return c;
	}
	
	public void close() {
		// The list is not cleared, so a second close calls close again on each connector, which
		// has no effect after the first time.
		for(Connector c:connectors) {
			try {
				c.close();
			} catch (Exception e) {
				TraceLog.Error(e,e);
				// Ignore exception
			}
		}
	}
}
