package com.sap.datafederator;

import com.sap.datafederator.embedded.lib.LibraryModeInit;
import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.torvevia.datafederator.server.params.InstallParameters;
import com.torvevia.datafederator.server.params.SystemParameters;
import com.torvevia.datafederator.server.params.TestServerHome;
import java.io.File;
import java.io.IOException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Library mode for the service tests, in a server home with an empty server.properties. The first
 * factory use in the JVM creates the system parameters (LibraryModeInit runs once); a later test
 * class creates them again. stop() shuts them down so that tests of other parts can start their own.
 * A test class that extends it runs all its tests in library mode.
 */
public abstract class LibraryModeHome {

    protected LibraryModeHome() {
    }

    @BeforeAll
    protected static void libraryMode(@TempDir File home) throws Exception {
        start(home);
    }

    @AfterAll
    protected static void shutDown() {
        stop();
    }

    public static void start(File home) throws IOException {
        // The home is set before anything creates the parameters.
        TestServerHome.configure(home);
        new LibraryModeInit();
        // On a later test class LibraryModeInit does not create the parameters again, so
        // getInstance throws and they are created here.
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
        // Cleared after the system parameters are shut down, so that the next start() sets up a
        // fresh home.
        InstallParameters.shutdownAllInstallParameters();
        TestServerHome.clearProperties();
    }
}
