/*
 * Starts library mode with a server name given as a system property. Checks that the sample
 * service reports that name and wraps the failure of a second setup in a SampleServiceException.
 */
package com.sap.datafederator.embedded.services.sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.datafederator.LibraryModeHome;
import com.sap.datafederator.embedded.services.sample.impl.SampleServiceImpl;
import com.sap.datafederator.service.exception.CheckedLeSelectException;
import com.torvevia.datafederator.server.clustermanager.ClusterManager;
import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SampleServiceTest {

    @Test
    void answersTheLocalServerNameOnce(@TempDir File home) throws Exception {
        String nameKey = "com.torvevia.datafederator.server.clustermanager.basic_module_server_name";
        // Set before library mode starts, so the name reported below is node-7.
        System.setProperty(nameKey, "node-7");
        LibraryModeHome.start(home);
        try {
            SampleService sample = new SampleServiceImpl();
            assertEquals("node-7", sample.getLocalServerName());
            // the cluster manager now exists, so creating it again fails
            SampleServiceException e = assertThrows(SampleServiceException.class, sample::createServiceExceptionForLeSelectException);
            assertTrue(e.getCause() instanceof CheckedLeSelectException);
            // LibraryModeHome.stop does not shut the cluster manager down, so the test does it
            // here.
            ClusterManager.getInstance().shutdown();
        } finally {
            // Cleared so that later tests in the JVM do not see this server name.
            System.clearProperty(nameKey);
            LibraryModeHome.stop();
        }
    }
}
