/*
 * Builds connector-component exceptions from message keys; the one factory reports that no further
 * temporary-table ID could be reserved.
 */
package com.torvevia.datafederator.server.engine.executor.connector;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

public class ConnectorExceptionHelper
{
	protected static final Component COMPONENT = new Component(
			ConnectorExceptionHelper.class.getPackage(), "connector"); //$NON-NLS-1$
	 
	public static LeSelectException tooManyTemporaryTables() {
		return new LeSelectException(COMPONENT, "TOO_MANY_TEMPORARY_TABLES"); //$NON-NLS-1$
	}
}
