/*
 * Serves monitoring requests, allowed only for administrators. It returns one result set holding
 * the serialized monitoring data of either the local server or, with FOR ALL, the whole cluster.
 */
package com.torvevia.datafederator.server.engine.request.handler;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.engine.commands.MutableResultSet;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.monitoring.DevSerializer;
import com.torvevia.datafederator.server.monitoring.Serializer;

/**
 * The <code>QueryMonitoringHandler</code> handles execution of query monitoring requests.
 */
public class QueryMonitoringHandler extends AbstractDefaultHandler {
	
	/*
	 * (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.request.handler.AbstractDefaultHandler#executeInternal()
	 */
	@Override
	protected LSResultSet executeInternal() throws LeSelectException {		
		
		// check administrative privileges
		if (!getQueryContext().getConnectionContext().isAdmin()) {
			throw RequestHandlerExceptionHelper.insufficientPrivilege(getRequest());
		}
		
		// Create a result set
		MutableResultSet rs = new MutableResultSet(getQueryContext(), "Result");
		
		// serialize event information
		Serializer serializer = null;
		// The "test" option switches to the development serializer; otherwise the standard one is
		// used.
		if (getRequest().hasOption("test")) {
			serializer = new DevSerializer();
		} else {
			serializer = new Serializer();
		}
		// The query text carries the FOR clause target and is null when no FOR clause was given.
		String forClause = getRequest().getQuery();
		
		// Only "ALL", in any case, is accepted; anything else fails with unknown syntax before
		// anything is serialized.
		if (forClause != null) {
			// only "FOR ALL" is accepted
			if (!forClause.equalsIgnoreCase("ALL")) {
				throw RequestHandlerExceptionHelper.unknownSyntax(getRequest());
			}
			// Cluster-wide serialization needs the connection context, which the local-only path
			// does not use.
			rs.append(serializer.serializeCluster(getQueryContext().getConnectionContext()));
		} else {
			rs.append((serializer.serializeLocalServer()));
		}
		
		return rs;
	}
	
}
