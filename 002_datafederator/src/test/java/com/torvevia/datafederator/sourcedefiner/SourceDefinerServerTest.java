/*
 * Drives the source definers end to end against a query server running in a child JVM. start
 * serves XML and XSD files from an in-process HTTP server and prepares a server home holding an
 * empty properties file and the wrapper DTDs. It then launches the server main class on a free
 * port and polls until that port accepts connections. All tests share the resulting url and
 * connection factory; most build a definer, deploy it as a connector, query it over the thin
 * driver and undeploy it. stop kills the child process and the HTTP server.
 */
package com.torvevia.datafederator.sourcedefiner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.net.httpserver.HttpServer;
import com.torvevia.datafederator.sourcedefiner.connection.QueryServerConnectionFactory;
import com.torvevia.datafederator.sourcedefiner.definers.csbased.CSBasedConfiguration;
import com.torvevia.datafederator.sourcedefiner.definers.csbased.CSBasedSourceDefiner;
import com.torvevia.datafederator.sourcedefiner.definers.csbased.CSBasedSourceDefinerFactory;
import com.torvevia.datafederator.sourcedefiner.definers.xml.Protocol;
import com.torvevia.datafederator.sourcedefiner.definers.xml.SchemaLocation;
import com.torvevia.datafederator.sourcedefiner.definers.xml.XMLConfiguration;
import com.torvevia.datafederator.sourcedefiner.definers.xml.XMLSourceDefiner;
import com.torvevia.datafederator.sourcedefiner.definers.xml.XMLSourceDefinerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Definers against a query server started in a child JVM (on a free port) and reached through the thin
 * driver: the CS-based one on the PostgreSQL test database of .ci/databases.sh (skipped when it is not
 * running), the XML one on files served over HTTP.
 */
class SourceDefinerServerTest {

    /**
     * Fixture database probed before the CS-based test; when it cannot be reached, that test is
     * skipped.
     */
    private static final String PG_URL = "jdbc:postgresql://127.0.0.1:55432/dftest";
    /**
     * Default body for any non-.xsd path missing from FILES: one shop with customers 1 and 2.
     */
    private static final String XML = "<shop><customer id=\"1\"><name>Alice</name></customer>"
            + "<customer id=\"2\"><name>Bob</name></customer></shop>";
    /**
     * Default schema for any .xsd path missing from FILES: a shop root with unbounded customer
     * elements, each with a string name and an int id attribute.
     */
    private static final String XSD = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"shop\">"
            + "<xs:complexType><xs:sequence><xs:element name=\"customer\" maxOccurs=\"unbounded\"><xs:complexType>"
            + "<xs:sequence><xs:element name=\"name\" type=\"xs:string\"/></xs:sequence>"
            + "<xs:attribute name=\"id\" type=\"xs:int\"/></xs:complexType></xs:element></xs:sequence></xs:complexType>"
            + "</xs:element></xs:schema>";
    /** XSD plus a second root, stock, whose item holds a price: text typed by extending the simple content type amount. */
    private static final String STOCK_XSD = XSD.replace("</xs:schema>", "<xs:complexType name=\"amount\"><xs:simpleContent>"
            + "<xs:extension base=\"xs:decimal\"><xs:attribute name=\"currency\" type=\"xs:string\"/></xs:extension>"
            + "</xs:simpleContent></xs:complexType><xs:element name=\"stock\"><xs:complexType><xs:sequence>"
            + "<xs:element name=\"item\" maxOccurs=\"unbounded\"><xs:complexType><xs:sequence><xs:element name=\"price\">"
            + "<xs:complexType><xs:simpleContent><xs:extension base=\"amount\"><xs:attribute name=\"vat\" type=\"xs:string\"/>"
            + "</xs:extension></xs:simpleContent></xs:complexType></xs:element></xs:sequence></xs:complexType></xs:element>"
            + "</xs:sequence></xs:complexType></xs:element></xs:schema>");
    /** A note element of type info sits under both customer and supplier, so its table has two paths. */
    private static final String NOTES_XSD = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:complexType name=\"info\">"
            + "<xs:sequence><xs:element name=\"note\"><xs:complexType><xs:attribute name=\"author\" type=\"xs:string\"/>"
            + "</xs:complexType></xs:element></xs:sequence></xs:complexType><xs:element name=\"shop\"><xs:complexType><xs:sequence>"
            + "<xs:element name=\"customer\"><xs:complexType><xs:sequence><xs:element name=\"info\" type=\"info\"/></xs:sequence>"
            + "</xs:complexType></xs:element><xs:element name=\"supplier\"><xs:complexType><xs:sequence><xs:element name=\"info\" "
            + "type=\"info\"/></xs:sequence></xs:complexType></xs:element></xs:sequence></xs:complexType></xs:element></xs:schema>";
    /**
     * One note under customer and one under supplier, so the note table should hold two rows.
     */
    private static final String NOTES_XML = "<shop><customer><info><note author=\"c\"/></info></customer>"
            + "<supplier><info><note author=\"s\"/></info></supplier></shop>";
    /** shop refers to the global note with a prefix bound to the schema's default namespace. */
    private static final String REF_XSD = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns=\"urn:s\" xmlns:s=\"urn:s\" "
            + "targetNamespace=\"urn:s\"><xs:element name=\"note\"><xs:complexType><xs:attribute name=\"author\" type=\"xs:string\"/>"
            + "</xs:complexType></xs:element><xs:element name=\"shop\"><xs:complexType><xs:sequence><xs:element ref=\"s:note\" "
            + "maxOccurs=\"unbounded\"/></xs:sequence></xs:complexType></xs:element></xs:schema>";
    /**
     * Exact-path overrides. shop.xml and shop.xsd fall through to the defaults, and so do
     * stock.xml and ref.xml, which therefore get the shop document. The stock and ref tests only
     * inspect the generated tables and never query those files.
     */
    private static final Map<String, String> FILES = Map.of("/data/stock.xsd", STOCK_XSD, "/data/notes.xsd", NOTES_XSD,
            "/data/notes.xml", NOTES_XML, "/data/ref.xsd", REF_XSD);

    private static Process server;
    private static HttpServer http;
    private static String url;
    private static QueryServerConnectionFactory factory;

    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/data/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Exact path first; otherwise the extension picks XSD or XML.
            byte[] body = FILES.getOrDefault(path, path.endsWith(".xsd") ? XSD : XML).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        // The empty file is passed to the server as its configuration, so only the -D options
        // below set its ports and home.
        Files.createFile(home.resolve("server.properties"));
        // connector definitions name their DTD as leselect:dtd/<name>, a file of the server home
        Files.createDirectory(home.resolve("dtd"));
        // Copies each DTD from the test classpath into home/dtd.
        for (String dtd : new String[] { "cs_wrapper.dtd", "xml_wrapper.dtd" }) {
            try (InputStream in = SourceDefinerServerTest.class.getResourceAsStream("/dtd/" + dtd)) {
                Files.copy(in, home.resolve("dtd").resolve(dtd));
            }
        }
        int port;
        // Binding port 0 and closing the socket at once yields a port number for the child JVM to
        // use.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Same java binary and classpath as the test JVM. Standard error is merged into
        // server.log, and that file is shown if startup fails.
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dorg.glassfish.gmbal.no.multipleUpperBoundsException=true",
                "-Dcom.torvevia.datafederator.server.home=" + home,
                "-Dcom.torvevia.datafederator.server.configuration=" + home.resolve("server.properties"),
                "-Dcomm.jdbc.port=" + port, "-Dcomm.jdbc.connIP=127.0.0.1", "-Dcomm.module.Simple=NONE",
                "-cp", System.getProperty("java.class.path"), "com.torvevia.datafederator.server.startupmodule.Server")
                .redirectErrorStream(true).redirectOutput(home.resolve("server.log").toFile()).start();
        // Polls every 200 ms, up to 600 times, which is about 120 seconds. It fails at once if the
        // child process has exited.
        for (int i = 0; !accepts(port); i++) {
            assertTrue(server.isAlive() && i < 600, "server did not start: " + Files.readString(home.resolve("server.log")));
            Thread.sleep(200);
        }
        url = "jdbc:leselect://localhost:" + port;
        factory = new QueryServerConnectionFactory(url, "sysadmin", "sysadmin");
        // Loads the thin driver class before any DriverManager.getConnection on url.
        Class.forName("LeSelect.ThinDriver.ThinDriver");
    }

    @AfterAll
    static void stop() {
        if (server != null) {
            server.destroyForcibly();
        }
        http.stop(0);
    }

    @Test
    void csBasedDefinerOnPostgreSQL() throws Exception {
        // Keeps the probe short when PostgreSQL is down. The timeout is JVM-wide in DriverManager
        // and stays set for later connections in this run.
        DriverManager.setLoginTimeout(3);
        boolean reachable;
        try (Connection c = DriverManager.getConnection(PG_URL, "dftest", "dftest")) {
            reachable = true;
        } catch (SQLException e) {
            reachable = false;
        }
        // A false assumption marks the test as skipped instead of failed.
        assumeTrue(reachable, "PostgreSQL test database not running (.ci/databases.sh)");
        CSBasedSourceDefiner definer = CSBasedSourceDefinerFactory.getInstance().createSourceDefiner();
        definer.open(factory);
        CSBasedConfiguration cfg = definer.getConfiguration();
        cfg.setNetworkLayer("JDBC");
        cfg.setDatabase("PostgreSQL 9");
        // Connection settings are passed as KEY=value pairs joined by semicolons.
        cfg.setConnectString("URL=" + PG_URL + ";USER=dftest;PASSWORD=dftest");
        assertTrue(definer.testConnection().contains("PostgreSQL"));
        // The four names are the rows of the PostgreSQL fixture's customers table.
        deploySelectExportUndeploy(definer, "SELECT \"name\" FROM \"cs\".\"public\".\"customers\" ORDER BY 1",
                List.of("Alice", "Bob", "Carol", "Dave"));
    }

    @Test
    void testConnectionOfIncompleteCSConfigurationRaisesDefinerException() {
        CSBasedSourceDefiner definer = CSBasedSourceDefinerFactory.getInstance().createSourceDefiner();
        definer.open(factory);
        // The definer is opened but given no network layer, database or connect string, so
        // testConnection must fail with the definer's own exception type.
        assertThrows(DataFederatorSourceDefinerException.class, definer::testConnection);
    }

    @Test
    void xmlDefinerOnFilesServedOverHttp() throws Exception {
        XMLSourceDefiner definer = xmlDefiner();
        // The returned text must contain the PingResults element.
        assertTrue(definer.testConnection().contains("PingResults"));
        deploySelectExportUndeploy(definer, "SELECT \"name\" FROM \"cs\".\"PUBLIC\".\"customer\" ORDER BY 1",
                List.of("Alice", "Bob"));
    }

    @Test
    void xmlDefinerTablesJoinOnTheirKeys() throws Exception {
        XMLSourceDefiner definer = xmlDefiner();
        definer.deploy("xj");
        try (Connection c = DriverManager.getConnection(url, "sysadmin", "sysadmin")) {
            // The generated key columns link each customer row to its parent shop row through
            // shop_ID = xs_ID. Both customers belong to the single shop, so both names are
            // returned.
            assertEquals(List.of("Alice", "Bob"), rows(c, "SELECT c.\"name\" FROM \"xj\".\"PUBLIC\".\"customer\" c, "
                    + "\"xj\".\"PUBLIC\".\"shop\" s WHERE c.\"shop_ID\" = s.\"xs_ID\" ORDER BY 1"));
        } finally {
            definer.undeploy("xj");
            definer.close();
        }
    }

    @Test
    void xmlDefinerKeepsTheTablesOfEveryRoot() throws Exception {
        // Uses stock.xsd from FILES, whose schema has two global roots, shop and stock.
        XMLSourceDefiner definer = xmlDefiner("/data/stock");
        List<String> names = new ArrayList<String>();
        for (Table t : definer.getTables()) {
            names.add(t.getName());
        }
        definer.close();
        // customer comes from the shop root and item from the stock root. containsAll allows extra
        // tables such as shop or price.
        assertTrue(names.containsAll(List.of("customer", "item")), names.toString());
    }

    @Test
    void xmlDefinerMapsTheTextOfADerivedSimpleContentElement() throws Exception {
        XMLSourceDefiner definer = xmlDefiner("/data/stock");
        Table price = null;
        for (Table t : definer.getTables()) {
            // Keeps the last table named price.
            price = "price".equals(t.getName()) ? t : price;
        }
        definer.close();
        // price extends amount, which extends xs:decimal, so its text is reached through two
        // simple-content extensions and must still yield a PCDATA column.
        assertNotNull(price.getColumnByName("PCDATA"));
    }

    @Test
    void xmlDefinerTableOfAnElementUnderTwoParentsReadsBoth() throws Exception {
        XMLSourceDefiner definer = xmlDefiner("/data/notes");
        definer.deploy("xn");
        try (Connection c = DriverManager.getConnection(url, "sysadmin", "sysadmin")) {
            // The two notes come from different parents, yet one table returns both, with
            // generated ids 0 and 1.
            assertEquals(List.of("0", "1"), rows(c, "SELECT \"xs_ID\" FROM \"xn\".\"PUBLIC\".\"note\" ORDER BY 1"));
        } finally {
            definer.undeploy("xn");
            definer.close();
        }
    }

    @Test
    void xmlDefinerResolvesAPrefixedElementReference() throws Exception {
        XMLSourceDefiner definer = xmlDefiner("/data/ref");
        List<String> names = new ArrayList<String>();
        for (Table t : definer.getTables()) {
            names.add(t.getName());
        }
        definer.close();
        // s:note resolves because s and the default namespace are both bound to the target
        // namespace urn:s.
        assertTrue(names.contains("note"), names.toString());
    }

    private static XMLSourceDefiner xmlDefiner() throws Exception {
        // Resolves to /data/shop.xml and /data/shop.xsd, both served by the defaults.
        return xmlDefiner("/data/shop");
    }

    /** An XML definer on the served file.xml/file.xsd with all elements and attributes selected and its tables generated. */
    private static XMLSourceDefiner xmlDefiner(String file) throws Exception {
        XMLSourceDefiner definer = XMLSourceDefinerFactory.getInstance().createSourceDefiner();
        definer.open(factory);
        XMLConfiguration cfg = (XMLConfiguration) definer.getConfiguration();
        cfg.setProtocol(Protocol.http);
        cfg.setHost("127.0.0.1");
        cfg.setPort(String.valueOf(http.getAddress().getPort()));
        // file is a path without extension, such as /data/notes, and becomes /data/notes.xml here
        // and /data/notes.xsd below.
        cfg.setXMLURL(file + ".xml");
        cfg.setXSDLocation(SchemaLocation.extern);
        cfg.setXSDURL(file + ".xsd");
        // Runs after the configuration is complete; trees, then selection, then tables, so the
        // returned definer already has its tables for getTables and deploy.
        definer.generateElementsAndAttributesTrees();
        definer.selectAllElementsAndAttributes();
        definer.generateTables();
        return definer;
    }

    /** Deploys as connector "cs", queries it, re-creates the definer from its export, then undeploys. */
    private static void deploySelectExportUndeploy(DataFederatorSourceDefiner definer, String select, List<String> expected)
            throws Exception {
        // Deploys under catalog cs, which the select statements passed by the callers name.
        definer.deploy("cs");
        try (Connection c = DriverManager.getConnection(url, "sysadmin", "sysadmin")) {
            assertEquals(expected, rows(c, select));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Round trip: the export is loaded into a new definer, which is exported again. The
            // two texts must be equal, so the export holds everything needed to rebuild the
            // definition.
            definer.exportDefinition(out);
            DataFederatorSourceDefiner copy = SourceDefinitionLoaderSingleton.getSourceDefinitionLoader()
                    .createAndOpenDefinerFromDefinition(new ByteArrayInputStream(out.toByteArray()), factory);
            ByteArrayOutputStream again = new ByteArrayOutputStream();
            copy.exportDefinition(again);
            assertEquals(out.toString("UTF-8"), again.toString("UTF-8"));
            definer.undeploy("cs");
            // Once undeployed, the same query must fail on the still-open connection.
            assertThrows(SQLException.class, () -> rows(c, select));
        }
        definer.close();
    }

    /**
     * Returns only the first column of each row, as a string, in result order.
     */
    private static List<String> rows(Connection c, String sql) throws SQLException {
        List<String> rows = new ArrayList<String>();
        try (ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
        }
        return rows;
    }

    /**
     * Any exception while connecting, including a refused connection, counts as not yet accepting.
     */
    private static boolean accepts(int port) {
        try (Socket s = new Socket("localhost", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
