/*
 * Holds one lazily created parameter manager for this component, built on InstallParameters with
 * the component identifier. getInstance is synchronized so concurrent first calls still create a
 * single object, and shutdown clears the reference so the next getInstance builds a fresh one.
 */
package com.torvevia.datafederator.wrappers.SapNWBI;

import com.torvevia.datafederator.server.params.InstallParameters;

public class SapNWBIWrapperInstallParameters extends InstallParameters {
    private static SapNWBIWrapperInstallParameters theInstance = null;

    private SapNWBIWrapperInstallParameters() {
        super(SapNWBIWrapperExceptionHelper.COMPONENT);
    }

    public static synchronized SapNWBIWrapperInstallParameters getInstance() {
        if (null == theInstance) {
            theInstance = new SapNWBIWrapperInstallParameters();
        }
        return theInstance;
    }

    /**
     * Shutdown parameter manager and drop the shared instance.
     */
    public void shutdown() {
        theInstance = null;
        super.shutdown();
    }

}
