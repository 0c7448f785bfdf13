/*
 * Tests that the file-based wrapper repository keeps connectors on disk: a second instance sees
 * the created, re-propertied, altered and renamed connector. A duplicate create or a second drop
 * returns null, and a drop persists.
 */
package com.torvevia.datafederator.server.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torvevia.datafederator.server.params.TestServerHome;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileWrapperRepositoryTest {

    private static final String WD = "<Wrapper WrapperClass=\"x.Factory\"><Parameters url=\"jdbc:x:a=b\"/></Wrapper>";

    @Test
    void connectorSurvivesANewRepositoryInstance(@TempDir Path dir) throws Exception {
        // Points the server home at the temporary directory; finally undoes it even when an
        // assertion fails.
        TestServerHome.start(dir.toFile());
        try {
            survives();
        } finally {
            TestServerHome.stop();
        }
    }

    /** Through the provider that the server loads by name, as two server runs would. */
    private void survives() throws Exception {
        WrapperRepository first = new FileWrapperRepositoryFactory().getWrapperRepository();
        String id = first.create(new WrapperReference("pg"), WD, Map.of("k", "v")).getID();
        Properties p = new Properties();
        p.setProperty("maxConnections", "5");
        first.setProperties(new WrapperReference("pg"), p);
        // The trailing space makes the new definition differ from WD.
        first.alter(new WrapperReference("pg"), WD + " ");
        first.rename(new WrapperReference("pg"), new WrapperReference("pg2"));

        WrapperRepository second = new FileWrapperRepositoryFactory().getWrapperRepository();
        // After the rename nothing is left under the old name.
        assertNull(second.getWrapperConfiguration(new WrapperReference("pg")));
        WrapperConfiguration wc = second.getWrapperConfiguration(new WrapperReference("pg2"));
        assertEquals(id, wc.getID());
        assertEquals(WD + " ", wc.getDefinition());
        // One alter and one setProperties each leave version 1.
        assertEquals(1, wc.getDefinitionVersion());
        assertEquals("5", wc.getProperties().getProperty("maxConnections"));
        assertEquals(1, wc.getPropertiesVersion());
        assertEquals("pg2", second.getWrapperReference(id).getName());
        // Repository options of the form USE <id> resolve to the current name.
        assertEquals("pg2", second.getWrapperNameFromRepositoryOptions("USE " + id));
    }

    @Test
    void duplicateCreateIsRefusedAndDropIsKept(@TempDir Path dir) throws Exception {
        File d = dir.toFile();
        // Built directly on the directory, without the factory or a server home.
        FileWrapperRepository first = new FileWrapperRepository(d);
        first.create(new WrapperReference("a"), WD, Map.of());
        // Creating an existing name returns null, as does dropping a name that was already
        // dropped.
        assertNull(first.create(new WrapperReference("a"), WD, Map.of()));
        first.drop(new WrapperReference("a"));
        assertNull(first.drop(new WrapperReference("a")));
        // A fresh instance on the same directory has no modification time for a, so the drop was
        // written to disk.
        assertNull(new FileWrapperRepository(d).getWrapperModificationTime(new WrapperReference("a")));
    }
}
