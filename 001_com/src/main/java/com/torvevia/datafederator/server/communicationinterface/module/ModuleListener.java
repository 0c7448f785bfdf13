package com.torvevia.datafederator.server.communicationinterface.module;

/**
 * Listener Interface.
 */
public interface ModuleListener {

	/**
	 * Request from the module to stop the server
	 */
	public void shutdownRequest();
}
