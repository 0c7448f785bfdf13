package com.torvevia.datafederator.server.startupmodule;

import com.torvevia.datafederator.server.communicationinterface.module.ModuleListener;

/**
 * Listener of module events. Just informs the Server of shutdown requests. 
 */
public class ServerModuleListener implements ModuleListener
{
	/**
	 * Holds the server to forward shutdown requests; set once at construction.
	 */
	private Server server;
	

	ServerModuleListener(Server server)
	{
		this.server = server;
	}


	/**
	 * @see com.torvevia.datafederator.server.communicationinterface.module.ModuleListener#shutdownRequest()
	 */
	public void shutdownRequest() 
	{
		// Any module's request wakes serverRun and stops every module and the core.
		server.shutdownRequest();  		
	}

}
