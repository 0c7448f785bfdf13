package com.sap.datafederator;

import com.sap.datafederator.embedded.lib.LibraryModeInit;
import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.torvevia.datafederator.server.params.InstallParameters;
import com.torvevia.datafederator.server.params.StartupParameters;
import com.torvevia.datafederator.server.params.SystemParameters;
import java.io.File;
import java.io.IOException;

/**
 * Library mode for the service tests, in a server home with an empty server.properties. The first
 * factory use in the JVM creates the system parameters (LibraryModeInit runs once); a later test
 * class creates them again. stop() shuts them down so that tests of other parts can start their own.
 */
public final class LibraryModeHome {

    private LibraryModeHome() {
    }

    public static void configure(File home) throws IOException {
        File conf = new File(home, "server.properties");
        conf.createNewFile();
        System.setProperty(StartupParameters.LESELECT_HOME_PARAMETER, home.getPath());
        System.setProperty(StartupParameters.SERVERCONFIG_FILE_PARAMETER, conf.getPath());
    }

    public static void start(File home) throws IOException {
        configure(home);
        new LibraryModeInit();
        try {
            SystemParameters.getInstance();
        } catch (LeSelectFatalError notYet) {
            SystemParameters.createInstance(null);
        }
    }

    public static void stop() {
        try {
            SystemParameters.getInstance().shutdown();
        } catch (LeSelectFatalError alreadyDown) {
            // nothing to shut down
        }
        InstallParameters.shutdownAllInstallParameters();
        System.clearProperty(StartupParameters.LESELECT_HOME_PARAMETER);
        System.clearProperty(StartupParameters.SERVERCONFIG_FILE_PARAMETER);
    }
}
