package com.sap.datafederator.embedded.lib;

import com.torvevia.datafederator.server.params.SystemParameters;
import com.sap.tracelog.TraceLog;

/**
 * Subclasses such as InputColumnInstanceFactory trigger this static block on first use, which runs
 * at most once per class loader.
 */
public class LibraryModeInit {
    static {
        if (!BundleModeFacade.bundleMode) {
            try {
                // Creates StartupParameters too; the analyser and optimizer need SystemParameters.
                SystemParameters.createInstance( null );
            } catch( Exception e ) {
                // Failure is only logged, so later calls may run against uninitialised system
                // parameters.
                TraceLog.Error(e,  "DF library mode init exception.");
            }
        }
    }
}
