package com.torvevia.datafederator.server.startupmodule;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.server.params.InstallParameters;

/**
 * Start-up parameters used to start the LeSelect server.
 */
public class ServerInstallParameters extends InstallParameters {

	/**
	 * Public so other startup classes can tag parameters and errors with the server component.
	 */
	public static final Component COMPONENT = new Component(ServerInstallParameters.class.getPackage(), "server");

	// The only instance of this class.
	private static ServerInstallParameters theInstance;


	private ServerInstallParameters() {
		super(COMPONENT);
	}


	/**
	 * Instantiate the only instance of this class.
	 *
	 * @return The only instance of this class.
	 */
	public static synchronized ServerInstallParameters getInstance() {
		// Lazily created under the class lock; recreated after shutdown.
		if (null == theInstance) {
			theInstance = new ServerInstallParameters();
		}
		return theInstance;
	}


	/**
	 * Release the install parameters manager.
	 */
	public void shutdown() {
		// Not synchronized with getInstance, so a concurrent caller may still receive the instance
		// being shut down.
		theInstance = null;

		super.shutdown();
	}
}
