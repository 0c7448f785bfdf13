/*
 * Tests that a CS source definer saved by DfNativeSerializer loads back with the same header and
 * configuration, that the desktop info object plug-in keeps the saved bytes and its connection
 * type, and that a zip holding only source.properties is refused. The first two tests each start
 * from a fresh backup made by savedCSDefiner, and every load goes through the one shared
 * connection factory.
 */
package com.torvevia.datafederator.nativeconnection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torvevia.datafederator.nativeconnection.cms.IDfNativeInfoObject;
import com.torvevia.datafederator.nativeconnection.cms.internal.DfNativeInfoObjectFactory;
import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefiner;
import com.torvevia.datafederator.sourcedefiner.connection.QueryServerConnectionFactory;
import com.torvevia.datafederator.sourcedefiner.definers.csbased.CSBasedConfiguration;
import com.torvevia.datafederator.sourcedefiner.definers.csbased.CSBasedSourceDefiner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class DfNativeSerializerTest {

    /**
     * One connection factory, built from a leselect JDBC URL and credentials, which both the
     * definer and every load in these tests receive.
     */
    private final QueryServerConnectionFactory factory =
            new QueryServerConnectionFactory("jdbc:leselect://localhost:3055", "sysadmin", "sysadmin");

    /**
     * Each call builds a new definer and serializer, so the tests share no state. The three
     * configuration values and the name, system and catalog set here are the ones the first test
     * expects after load.
     */
    private byte[] savedCSDefiner() throws Exception {
        DataFederatorSourceDefiner definer = DfNativeSerializer.createSourceDefiner(DfNativeType.CS);
        definer.open(factory);
        // The cast holds because the definer was created for DfNativeType.CS.
        CSBasedConfiguration cfg = (CSBasedConfiguration) definer.getConfiguration();
        cfg.setNetworkLayer("JDBC");
        cfg.setDatabase("MySQL 5");
        cfg.setConnectString("DSN=demo");
        DfNativeSerializer serializer = DfNativeSerializer.create();
        serializer.setName("demo");
        serializer.setSystem(URI.create("jdbc:mysql://localhost:3306"));
        serializer.setCatalog("demo");
        serializer.setSourceDefiner(definer);
        return serializer.backup();
    }

    @Test
    void savedDefinerLoadsBackWithItsHeaderAndConfiguration() throws Exception {
        DfNativeSerializer loaded = DfNativeSerializer.create();
        // Load gets the same factory that opened the saved definer.
        loaded.load(factory, new ByteArrayInputStream(savedCSDefiner()));
        assertEquals(DfNativeType.CS, loaded.getType());
        assertEquals("demo", loaded.getName());
        assertEquals(URI.create("jdbc:mysql://localhost:3306"), loaded.getSystem());
        assertEquals("demo", loaded.getCatalog());
        // The loaded definer is cast to CSBasedSourceDefiner because the loaded type is CS.
        CSBasedConfiguration cfg = ((CSBasedSourceDefiner) loaded.getSourceDefiner()).getConfiguration();
        assertEquals("JDBC", cfg.getNetworkLayer());
        assertEquals("MySQL 5", cfg.getDatabase());
        assertEquals("DSN=demo", cfg.getConnectString());
    }

    @Test
    void pluginObjectKeepsTheZipAndItsConnectionType() throws Exception {
        IDfNativeInfoObject info = (IDfNativeInfoObject) new DfNativeInfoObjectFactory().makePlugin("desktop");
        info.setType(DfNativeType.CS);
        // initFrs is called before setFrsContent, and the test keeps that order.
        info.initFrs();
        byte[] zip = savedCSDefiner();
        // setFrsContent takes an output stream buffer, so the backup bytes are copied into one.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(zip);
        info.setFrsContent(buffer);
        assertEquals(DfNativeType.CS, info.getType());
        // getFrsContent returns a stream, and its full contents must equal the backup byte for
        // byte.
        assertArrayEquals(zip, info.getFrsContent().readAllBytes());
    }

    @Test
    void zipWithoutDefinitionIsRejected() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("source.properties"));
        // The archive carries only the type line and no definition entry.
        zip.write("type=cs\n".getBytes("ISO-8859-1"));
        // finish closes the entry and writes the zip trailer, leaving the byte buffer open to
        // read.
        zip.finish();
        assertThrows(DfNativeSerializer.InvalidFileFormatException.class,
                () -> DfNativeSerializer.create().load(factory, new ByteArrayInputStream(out.toByteArray())));
    }
}
