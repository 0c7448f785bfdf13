package com.sap.datafederator.embedded.lib;

/**
 * Shared static switch read by LibraryModeInit; it must be set before that class initialises to
 * have any effect.
 */
public class BundleModeFacade {
    
    /*
     * Whether the DF server is started in embedded bundle mode or not.
     */
    public static boolean bundleMode = false;

}
