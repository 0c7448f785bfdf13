package com.torvevia.datafederator.wrappers.ConnectionServer;

import com.torvevia.datafederator.server.params.InstallParameters;

/**
 * CSWrapperInstallParameters specializes {@link InstallParameters} for the Connection Server wrapper component
 */
public class CSWrapperInstallParameters extends InstallParameters {

    /**
     * Lazily created singleton. It is guarded by the class lock in getInstance, and shutdown
     * resets it to null.
     */
    private static CSWrapperInstallParameters theInstance = null;

    /**
     * Dedicated constructor
     */
    private CSWrapperInstallParameters() {
        // Registers these parameters under the CSWrapper component key.
        super(CSWrapperException.COMPONENT);
    }

    /**
     * Return singleton
     * @return the singleton
     */
    public static synchronized CSWrapperInstallParameters getInstance() {
        // The check and the creation run under the static synchronized lock, so concurrent callers
        // get one instance. After shutdown, the next call creates a new instance.
        if (theInstance == null) {
            theInstance = new CSWrapperInstallParameters();
        }
        return theInstance;
    }

    /**
     * Free singleton
     */
    @Override
    public void shutdown() {
        // The reference is cleared before the parent shutdown runs, so a later getInstance builds
        // a new instance rather than returning the one being shut down. This write is not made
        // under the class lock that getInstance holds.
        theInstance = null;
        super.shutdown();
    }

}
