/*
 * Runs the embedded server as an OSGi bundle. start first sets the bundle-mode flag in
 * BundleModeFacade, so later code that checks it, such as LibraryModeInit, skips creating system
 * parameters a second time. It then sets system properties and creates the SystemParameters
 * singleton, and stop shuts that singleton down.
 */
package com.sap.datafederator.embedded.bundle;

import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.torvevia.datafederator.server.params.SystemParameters;
import com.sap.datafederator.embedded.lib.BundleModeFacade;
import com.sap.tracelog.TraceLog;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

    public void start(BundleContext context) throws ActivatorException {
        BundleModeFacade.bundleMode = true;
        startDF();
    }

    void startDF() throws ActivatorException {
        
        // Both communication modules are set to NONE and the connection limit to 2 before
        // SystemParameters.createInstance runs, so the properties are already in place during
        // creation.
        System.setProperty( "comm.module.Simple", "NONE" );
        System.setProperty( "comm.module.Corba", "NONE" );
        System.setProperty("com.torvevia.datafederator.core.max_connections", String.valueOf(2));
        try {
            SystemParameters.createInstance( null );
        } catch( LeSelectFatalError e ) {

            // The fatal error is logged and then rethrown wrapped, so the OSGi framework treats
            // the bundle start as failed.
            TraceLog.Error(e, "General failure in DF server start." );
            throw new ActivatorException( e );

        }
    }

    public void stop(BundleContext context) throws ActivatorException {
        stopDF();
    }

    void stopDF() throws ActivatorException {
        // Relies on the instance that startDF created.
        SystemParameters.getInstance().shutdown();
    }

}
