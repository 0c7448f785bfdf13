/*
 * Starts the bundle activator with a null context in a temporary server home and checks that it
 * enters bundle mode, turns the CORBA module off and creates the system parameters. It then checks
 * that stop removes them.
 */
package com.sap.datafederator.embedded.bundle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.datafederator.LibraryModeHome;
import com.sap.datafederator.embedded.lib.BundleModeFacade;
import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.torvevia.datafederator.server.params.SystemParameters;
import com.torvevia.datafederator.server.params.TestServerHome;
import java.io.File;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ActivatorTest {

    @Test
    void startsAndStops(@TempDir File home) throws Exception {
        TestServerHome.configure(home);
        // Cloned before start so that finally can restore the exact property set.
        Properties before = (Properties) System.getProperties().clone();
        try {
            Activator activator = new Activator();
            activator.start(null);
            assertTrue(BundleModeFacade.bundleMode);
            assertEquals("NONE", System.getProperty("comm.module.Corba"));
            SystemParameters.getInstance();
            activator.stop(null);
            assertThrows(LeSelectFatalError.class, SystemParameters::getInstance);
        } finally {
            System.setProperties(before); // start sets the comm.module and max_connections properties
            // Tolerates parameters already shut down by stop, and clears the test home properties.
            LibraryModeHome.stop();
        }
    }
}
