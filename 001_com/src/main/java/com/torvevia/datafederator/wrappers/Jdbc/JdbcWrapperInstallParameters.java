/*
 * Holds the install parameters for the jdbcwrapper component as a lazily created singleton, tied
 * to the component ID from JdbcWrapperExceptionHelper.
 */
package com.torvevia.datafederator.wrappers.Jdbc;

import com.torvevia.datafederator.server.params.InstallParameters;

public class JdbcWrapperInstallParameters extends InstallParameters
{
	private static JdbcWrapperInstallParameters theInstance;

	// Prevents singleton's instantiation
	private JdbcWrapperInstallParameters()
	{
		super(JdbcWrapperExceptionHelper.COMPONENT);
	}

	public static synchronized JdbcWrapperInstallParameters getInstance()
	{
		if (theInstance == null)
		{
			theInstance = new JdbcWrapperInstallParameters();
		}
		return theInstance;
	}

	/**
	 * Shut down the singleton instance.
	 */
	public void shutdown()
	{
		// Clearing the field first makes the next getInstance build a fresh instance.
		theInstance = null;
		super.shutdown();
	}
}
