/*
 * Exercises source definers without a running query server: exporting and reloading a definition,
 * checker rejections that leave earlier values untouched, and use of a definer that was never
 * opened. Each test creates a definer from its factory and opens it with the shared connection
 * factory. It then changes its configuration through the typed setters.
 */
package com.torvevia.datafederator.sourcedefiner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvevia.datafederator.sourcedefiner.connection.QueryServerConnectionFactory;
import com.torvevia.datafederator.sourcedefiner.definers.csbased.CSBasedConfiguration;
import com.torvevia.datafederator.sourcedefiner.definers.csbased.CSBasedSourceDefiner;
import com.torvevia.datafederator.sourcedefiner.definers.csbased.CSBasedSourceDefinerFactory;
import com.torvevia.datafederator.sourcedefiner.definers.sas.SASConfiguration;
import com.torvevia.datafederator.sourcedefiner.definers.sas.SASSourceDefinerFactory;
import com.torvevia.datafederator.sourcedefiner.definers.xml.XMLConfiguration;
import com.torvevia.datafederator.sourcedefiner.definers.xml.XMLSourceDefiner;
import com.torvevia.datafederator.sourcedefiner.definers.xml.XMLSourceDefinerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** Definer jobs that need no running query server (opening with a factory does not connect). */
class SourceDefinerTest {

    /**
     * Only holds the URL and credentials. Opening a definer with it does not connect, so no server
     * has to be listening.
     */
    private final QueryServerConnectionFactory factory =
            new QueryServerConnectionFactory("jdbc:leselect://localhost:3055", "sysadmin", "sysadmin");

    @Test
    void exportedDefinitionRecreatesAnEqualDefiner() throws Exception {
        CSBasedSourceDefiner definer = CSBasedSourceDefinerFactory.getInstance().createSourceDefiner();
        definer.open(factory);
        CSBasedConfiguration cfg = definer.getConfiguration();
        cfg.setNetworkLayer("JDBC");
        cfg.setDatabase("MySQL 5");
        cfg.setConnectString("DSN=demo");
        cfg.setParamString("user=alice");
        // The four values set above are expected to be all that a CS-based definer needs to count
        // as complete before export.
        assertTrue(definer.isCompleted());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        definer.exportDefinition(out);

        // The loader picks the definer type from the exported stream, so the copy must come back
        // as the same class with the same property values.
        DataFederatorSourceDefiner copy = SourceDefinitionLoaderSingleton.getSourceDefinitionLoader()
                .createAndOpenDefinerFromDefinition(new ByteArrayInputStream(out.toByteArray()), factory);
        assertEquals(definer.getClass(), copy.getClass());
        assertEquals(values(definer.getConfiguration()), values(copy.getConfiguration()));
    }

    @Test
    void valueRejectedByCheckerRaisesCheckerException() {
        XMLSourceDefiner definer = XMLSourceDefinerFactory.getInstance().createSourceDefiner();
        definer.open(factory);
        XMLConfiguration cfg = (XMLConfiguration) definer.getConfiguration();
        assertThrows(CheckerException.class, () -> cfg.setPort("eighty"));
        // A rejected value is never stored, so the port stays unset.
        assertNull(cfg.getPort());
    }

    @Test
    void rejectedLibRefKeepsThePreviousLibRefs() throws Exception {
        DataFederatorSourceDefiner definer = SASSourceDefinerFactory.getInstance().createSourceDefiner();
        definer.open(factory);
        SASConfiguration cfg = (SASConfiguration) definer.getConfiguration();
        cfg.setLibRefs(new String[] {"old"}, new String[] {"/old"});
        // The whole call is refused and the earlier single entry is kept, not replaced in part.
        assertThrows(CheckerException.class,
                () -> cfg.setLibRefs(new String[] {"a", "b c"}, new String[] {"/a", "/b"}));
        assertEquals("old", cfg.getLibRefs()[0].getLibName());
        assertEquals(1, cfg.getLibRefs().length);
    }

    @Test
    void callOnClosedDefinerRaisesDefinerClosedException() {
        // Needs the aspects woven (ajc at build time).
        XMLSourceDefiner definer = XMLSourceDefinerFactory.getInstance().createSourceDefiner();
        // Created but not opened, so the definer is still closed.
        assertTrue(definer.isClosed());
        assertThrows(DefinerClosedException.class, definer::getConfiguration);
    }

    /**
     * Collects name-to-value pairs into a TreeMap so that two configurations compare equal
     * regardless of the order of their properties. If a name repeats, its last value wins.
     */
    private static Map<String, String> values(Configuration cfg) {
        Map<String, String> m = new TreeMap<String, String>();
        for (ConfigurationProperty p : cfg.getConfigurationProperties()) {
            m.put(p.getName(), p.getValue());
        }
        return m;
    }
}
