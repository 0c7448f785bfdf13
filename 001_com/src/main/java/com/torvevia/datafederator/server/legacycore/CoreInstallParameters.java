/*
 * Singleton holding the install parameters for the core component, created on first use.
 * getInstance is synchronized, so concurrent first calls build a single instance.
 */
package com.torvevia.datafederator.server.legacycore;

import com.torvevia.datafederator.server.params.InstallParameters;

public class CoreInstallParameters extends InstallParameters {

   private static CoreInstallParameters theInstance = null;

    private CoreInstallParameters() {
        super(LeSelectExceptionHelper.COMPONENT);
    }

    public synchronized static CoreInstallParameters getInstance() {
        if (theInstance == null) {
            theInstance = new CoreInstallParameters();
        }
        return theInstance;
    }

    @Override
    public void shutdown() {
        // Clearing the instance lets a later getInstance call create a fresh one.
        theInstance = null;
        super.shutdown();
    }
}
