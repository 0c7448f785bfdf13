/*
 * Tests a SAP BW connector against an in-memory BW store, querying it through the embedded driver.
 * The store lives in static state shared by every test in the JVM. start fills system "bwtest" and
 * opens one connection, and stop drops it. Each test adds connectors or destinations on top of
 * that. Tests run in method-name order so that
 * selectOnAnInfoProviderGoneSinceReadReportsTheSapError, which empties the store and then refills
 * bwtest, comes last. Each expected row joins as many fields with '|' as the count passed to rows.
 */
package com.torvevia.datafederator.wrappers.SapNWBI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.torvevia.datafederator.server.params.TestServerHome.execute;
import static com.torvevia.datafederator.server.params.TestServerHome.rows;

import com.sap.bip.jco.JCoManager;
import com.sap.conn.jco.InfoProviderStore;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.torvevia.datafederator.server.params.TestServerHome;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.SapNWBIJCOMetaData;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** A SAP BW connector on the JCo stand-in's in-JVM BW system, queried through the embedded driver. */
@TestMethodOrder(MethodOrderer.MethodName.class) // selectOn... clears the store, so it runs last
class SapNWBIConnectorTest {

    /**
     * Shared by every test; opened once in start and closed in stop together with all connectors
     * the tests create.
     */
    private static Connection con;

    @BeforeAll
    static void start(@TempDir File home) throws Exception {
        // Must be set before the store is first touched, so it comes ahead of fill.
        // exampleFileOfThePropertyIsQueried depends on this file.
        System.setProperty("jco.bw.file", "../stubs/data/bw-example.txt"); // read on the store's first use
        fill();
        con = TestServerHome.connectEmbeddedDriver(home);
        // one row per data package, so that a result spans several callbacks
        execute(con, connector("bw", "bwtest") + " option packageSize='1'");
    }

    /**
     * Builds the DDL for a connector whose hostname names the store system it reads. Callers
     * append options or splice extra XML into the self-closing Parameters element.
     */
    private static String connector(String name, String host) {
        return "CREATE CONNECTOR \"" + name + "\" CONFIGURATION = '<Wrapper WrapperClass=\"" + SapNWBIWrapperFactory.class.getName()
                + "\"><Parameters clientName=\"001\" language=\"EN\" systemID=\"DF1\" hostname=\"" + host + "\" systemNumber=\"0\""
                + " username=\"df\"/></Wrapper>'";
    }

    /**
     * Seeds system bwtest with a cube ZSALES, keyed on ZCOUNTRY and linked to the text table
     * ZCOUNTRY_T, which has columns but no rows. Called again after the store is cleared so the
     * data is back in its initial state.
     */
    private static void fill() {
        InfoProviderStore bw = InfoProviderStore.system("bwtest");
        InfoProviderStore.Table sales = bw.addTable("ZSALES", "Sales", 'I', "CUBE");
        sales.addColumn("ZCOUNTRY", "CHA", 'C', 3, 0).key = true;
        sales.addColumn("ZREGION", "CHA", 'C', 4, 0);
        // Packed with scale 2, so sums come back with two decimals; for example, 5 reads as 5.00.
        sales.addColumn("ZAMOUNT", "KYF", 'P', 17, 2);
        sales.addRelation("ZCOUNTRY_T", true, false, "ZCOUNTRY", "ZCOUNTRY", "ZCOUNTRY");
        sales.addRow("DE", "EU", "10.50");
        sales.addRow("FR", "EU", "5");
        sales.addRow("DE", "EU", "-12.25");
        sales.addRow("US", "AM", "7");
        InfoProviderStore.Table texts = bw.addTable("ZCOUNTRY_T", "Country texts", 'T', "TEXT");
        texts.addColumn("ZCOUNTRY", "CHA", 'C', 3, 0).key = true;
        texts.addColumn("TXTLG", "CHA", 'C', 60, 0);
    }

    @AfterAll
    static void stop() throws Exception {
        // Lists every connector name created across the tests so that each one is dropped,
        // whichever tests ran.
        TestServerHome.disconnect(con, "bw", "gone", "example", "cube");
        InfoProviderStore.clear();
    }

    @Test
    void filteredSumGroupedByACharacteristic() throws SQLException {
        assertEquals(List.of("bw|PUBLIC|ZCOUNTRY_T", "bw|PUBLIC|ZSALES"), rows(con, "CALL getTables('bw', '%', '%')", 3));
        // Only the EU rows count, so US is dropped. DE sums 10.50 + -12.25 = -1.75 and FR gives
        // 5.00. With packageSize 1, these arrive one row per callback.
        assertEquals(List.of("DE|-1.75", "FR|5.00"), rows(con, "SELECT \"ZCOUNTRY\", SUM(\"ZAMOUNT\") FROM \"bw\".\"PUBLIC\".\"ZSALES\""
                + " WHERE \"ZREGION\" = 'EU' GROUP BY \"ZCOUNTRY\" ORDER BY 1", 2));
    }

    @Test
    void connectorCommandsDescribeTheInfoProviders() throws SQLException {
        String potential = rows(con, "CALL executeConnectorCommand 'bw', 'GET_POTENTIAL_TABLES'", 1).get(0);
        assertTrue(potential.contains("<Table description=\"Sales\" name=\"ZSALES\" subType=\"CUBE\"/>"), potential);
        String cube = rows(con, "CALL executeConnectorCommand 'bw', 'GET_CUBE_METADATA ZSALES false 2'", 1).get(0);
        assertTrue(cube.contains("<TO NWBIname =\"ZCOUNTRY_T\""), cube);
        SQLException e = assertThrows(SQLException.class,
                () -> rows(con, "CALL executeConnectorCommand 'bw', 'GET_CUBE_METADATA ZNOPE false 2'", 1));
        assertTrue(e.getMessage().contains("Unknown table 'ZNOPE'."), e.getMessage());
    }

    /**
     * Checks that metadata cached after a listing filtered to a missing table does not stop a
     * later lookup under another filter from finding ZSALES.
     */
    @Test
    void cacheLoadedEmptyStillFetchesATableOfAnotherFilter() throws Exception {
        Properties p = new Properties();
        p.setProperty("jco.client.ashost", "bwtest");
        JCoManager.addDestination("cachetest", p);
        JCoDestination d = JCoDestinationManager.getDestination("cachetest");
        SapNWBIJCOMetaData metadata = new SapNWBIJCOMetaData();
        // An unknown name filter yields an empty listing, which is the empty cache state this test
        // needs.
        assertFalse(metadata.listTables(d, Set.of("ZNOPE")).hasNext());
        assertEquals("ZSALES", metadata.getTable(d, "ZSALES", Set.of("ZSALES")).getName());
        JCoManager.removeDestination("cachetest");
    }

    @Test
    void exampleFileOfThePropertyIsQueried() throws SQLException {
        // fill never seeds this host, so the tables read here come from the file named by the
        // jco.bw.file property.
        execute(con, connector("example", "sap-host.example"));
        assertEquals(List.of("example|PUBLIC|ZCOUNTRY_T", "example|PUBLIC|ZSALES"), rows(con, "CALL getTables('example', '%', '%')", 3));
        assertEquals(List.of("DE|200.00|4", "FR|80.25|2", "US|300.00|4"), rows(con, "SELECT \"ZCOUNTRY\", SUM(\"ZAMOUNT\"),"
                + " SUM(\"ZQUANTITY\") FROM \"example\".\"PUBLIC\".\"ZSALES\" WHERE \"ZYEAR\" = '2024' GROUP BY \"ZCOUNTRY\" ORDER BY 1", 3));
    }

    @Test
    void cubeMetadataOfACentralTableReachesItsLinkedTables() throws SQLException {
        // Turns the self-closing Parameters tag into an open one holding a CUBEDEFINITION whose
        // central table is ZSALES.
        execute(con, connector("cube", "bwtest").replace("/></Wrapper>",
                "><CUBEDEFINITION><CENTRAL_TABLE name=\"ZSALES\"/></CUBEDEFINITION></Parameters></Wrapper>"));
        String cube = rows(con, "CALL executeConnectorCommand 'cube', 'GET_CUBE_METADATA ZSALES false 2'", 1).get(0);
        assertTrue(cube.contains("<TO NWBIname =\"ZCOUNTRY_T\""), cube);
    }

    @Test
    void selectOnAnInfoProviderGoneSinceReadReportsTheSapError() throws SQLException {
        // A one-column ZSALES with no rows is enough for the server to read its columns.
        InfoProviderStore.system("bwgone").addTable("ZSALES", "Sales", 'I', "CUBE").addColumn("ZCOUNTRY", "CHA", 'C', 3, 0);
        execute(con, connector("gone", "bwgone"));
        String select = "SELECT \"ZCOUNTRY\" FROM \"gone\".\"PUBLIC\".\"ZSALES\"";
        assertEquals(List.of(), rows(con, select, 1)); // the server now knows its columns
        InfoProviderStore.clear(); // the system no longer has ZSALES; bwtest is filled again for the other tests
        // Recreates bwgone without tables, so the next select hits a table the server still knows
        // but the system no longer has.
        InfoProviderStore.system("bwgone");
        fill();
        SQLException e = assertThrows(SQLException.class, () -> rows(con, select, 1));
        assertTrue(e.getMessage().contains("Table ZSALES does not exist"), e.getMessage());
    }
}
