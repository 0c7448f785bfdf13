package com.torvevia.datafederator.server.communication.simple;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.server.params.InstallParameters;

/**
 * Simple module install parameters <br>
 */
public class SimpleModuleInstallParameters extends InstallParameters {

	/**
	 * One Component shared by every caller, built from this class's package with the
	 * "simplemodule" name.
	 */
	public static final Component COMPONENT = new Component(SimpleModuleInstallParameters.class
			.getPackage(), "simplemodule");

	private static SimpleModuleInstallParameters theInstance;

	/**
	 * Creates the install parameters for the simple module
	 */
	private SimpleModuleInstallParameters() {
		super(COMPONENT);
	}

	/**
	 * Get the instance of simple module installation parameters.
	 * 
	 * @return the instance of {@link SimpleModuleInstallParameters}
	 */
	public static synchronized SimpleModuleInstallParameters getInstance() {
		// Synchronized lazy creation, so concurrent first callers still get a single instance.
		if (theInstance == null) {
			theInstance = new SimpleModuleInstallParameters();
		}
		return theInstance;
	}

	public void shutdown() {
		// Clearing the reference first lets a later getInstance build a fresh instance after this
		// one has been shut down.
		theInstance = null;
		super.shutdown();
	}
}
