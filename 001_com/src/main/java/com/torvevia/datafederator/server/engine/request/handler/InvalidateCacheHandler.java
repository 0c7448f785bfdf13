/*
 * Builds a cluster event from the request and passes it to the cluster manager for invalidation.
 * It then returns a result with one VARCHAR column named Result and zero rows.
 */
package com.torvevia.datafederator.server.engine.request.handler;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.clustermanager.ClusterEvent;
import com.torvevia.datafederator.server.clustermanager.ClusterEventFactory;
import com.torvevia.datafederator.server.clustermanager.ClusterManager;
import com.torvevia.datafederator.server.legacycore.BasicResultSet;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Invalidates cached data through a cluster event
 */
public class InvalidateCacheHandler extends AbstractDefaultHandler {

	@Override
	protected LSResultSet executeInternal() throws LeSelectException {
		ClusterEvent event = ClusterEventFactory.createEvent(getRequest());
		ClusterManager.getInstance().invalidateClusterEvent(event);
		// The empty row array makes the reply carry no data; success is shown only by returning
		// without an exception.
		return new BasicResultSet(getQueryContext(),
				new String[] { "Result" },
				new int[] { java.sql.Types.VARCHAR }, new String[0][]);
	}
}
