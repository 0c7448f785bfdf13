package com.torvevia.datafederator.server.clustermanager;

import com.torvevia.datafederator.server.params.InstallParameters;

/**
 * The <code>InstallParameters</code> instance holding the install parameters of the cluster manager component.
 */
public class ClusterManagerInstallParameters extends InstallParameters {
	private static ClusterManagerInstallParameters theInstance;

	/**
	 * Private constructor.
	 */
	private ClusterManagerInstallParameters() {
		// The parameters share the exception helper's component, so both use the same resource
		// names.
		super(ClusterManagerExceptionHelper.COMPONENT);
	}

	/**
	 * @return the instance
	 */
	public synchronized static ClusterManagerInstallParameters getInstance() {
		// Built lazily under the class lock; after shutdown the next call makes a fresh instance.
		if (theInstance == null) {
			theInstance = new ClusterManagerInstallParameters();

		}
		return theInstance;
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.params.InstallParameters#shutdown()
	 */
	@Override
	public void shutdown() { /* Doc. inherited from InstallParameters. */
		// The instance is cleared before the parent shutdown so later getInstance calls do not get
		// a shut-down object.
		theInstance = null;
		super.shutdown();
	}

}
