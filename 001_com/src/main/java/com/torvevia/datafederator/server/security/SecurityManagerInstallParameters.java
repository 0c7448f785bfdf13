package com.torvevia.datafederator.server.security;

import com.torvevia.datafederator.server.params.InstallParameters;

/**
 * Description of the Security Manager parameters.
 */
public class SecurityManagerInstallParameters extends InstallParameters
{

	// The only instance of this class.
	private static SecurityManagerInstallParameters theInstance;


	/**
	 * Private as this class is a singleton.
	 */
	private SecurityManagerInstallParameters()
	{
		// Binding to the shared component makes parameter lookups use the securitymanager
		// namespace.
		super(SecurityManagerExceptionHelper.COMPONENT);
	}


	/**
	 * Instanciates the only instance of this class.
	 *
	 * @return The only instance of this class.
	 */
	public static synchronized SecurityManagerInstallParameters getInstance()
	{
		// Lazily created under the class lock; after shutdown the next call builds a fresh
		// instance.
		if (null == theInstance)
		{
			theInstance = new SecurityManagerInstallParameters();
		}
		return theInstance;
	}


	/**
	 * Release the install parameters manager.
	 */
	public void shutdown()
	{
		// Reset the static variables.
		theInstance = null;

		// The static is cleared before the parent releases its state, and this method is not
		// synchronized with getInstance.
		super.shutdown();
	}

}
