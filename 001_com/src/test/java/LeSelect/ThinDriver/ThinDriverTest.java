/*
 * Sets up once for the class a local HTTP server that serves tiny customer XML files, an empty
 * server.properties in a temporary home, and two server JVMs launched with the same cluster list.
 * It then waits until both JDBC ports accept connections and creates connector "one" through A.
 * The tests share the static URLs and open their own sysadmin connections. After all tests the
 * server processes are killed and the HTTP server is stopped.
 */
package LeSelect.ThinDriver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.torvevia.datafederator.server.startupmodule.Server;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two servers (child JVMs on free ports) configured as a cluster that shares one server home, reached
 * through the thin driver over their CORBA module.
 */
class ThinDriverTest {

    /**
     * ORDER BY 1 sorts by NAME, so the compared lists do not depend on the order in which rows
     * arrive.
     */
    private static final String CUSTOMERS = "SELECT \"NAME\" FROM \"shop\".\"PUBLIC\".\"CUSTOMERS\" ORDER BY 1";

    private static final List<Process> servers = new ArrayList<Process>();
    private static HttpServer http;
    private static String urlA;
    private static String urlB;

    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        // Port 0 lets the system pick a free port; definition reads the chosen one back from
        // getAddress.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/data/", ex -> {
            // A request path ending in b.xml answers Carol and any other answers Alice, so a
            // connector on a.xml sees one row, Alice, and one on b.xml sees one row, Carol.
            String name = ex.getRequestURI().getPath().endsWith("b.xml") ? "Carol" : "Alice";
            byte[] body = ("<shop><customer><name>" + name + "</name></customer></shop>").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        Files.createFile(home.resolve("server.properties"));
        int portA = freePort();
        int portB = freePort();
        // Both servers get the same list: each entry is a URL with serverName followed by |true,
        // and the entries are joined by |. Each server finds its own entry through the separate
        // server-name property.
        String cluster = "jdbc:leselect://localhost:" + portA + ";serverName=A|true|jdbc:leselect://localhost:" + portB
                + ";serverName=B|true";
        urlA = "jdbc:leselect://localhost:" + portA;
        urlB = "jdbc:leselect://localhost:" + portB;
        start(home, "A", portA, cluster);
        start(home, "B", portB, cluster);
        // Polls every 200 ms until both ports accept a TCP connection. The inner check fails the
        // setup when a process has exited or after 600 rounds, about 120 s of sleeping, and puts
        // both logs into the message.
        for (int i = 0; !accepts(portA) || !accepts(portB); i++) {
            for (Process p : servers) {
                assertTrue(p.isAlive() && i < 600, "server did not start: " + Files.readString(home.resolve("A.log"))
                        + Files.readString(home.resolve("B.log")));
            }
            Thread.sleep(200);
        }
        // Loading the class runs its static initializer, the usual way a JDBC driver registers
        // itself so that DriverManager can resolve jdbc:leselect URLs.
        Class.forName(ThinDriver.class.getName());
        try (Connection c = DriverManager.getConnection(urlA, "sysadmin", "sysadmin")) {
            // Connector "one" reads a.xml, so one.PUBLIC.CUSTOMERS has exactly one row; the
            // prepared statement and getTables tests rely on that.
            c.createStatement().executeQuery("CREATE CONNECTOR \"one\" CONFIGURATION = '" + definition("a.xml") + "'");
        }
    }

    /**
     * Runs Server with the java binary and class path of the test JVM, passing home, configuration
     * file, JDBC port, bind address, the cluster list and the server's own name as system
     * properties. Output and errors go together into <name>.log in the home, which the startup
     * wait prints.
     */
    private static void start(Path home, String name, int port, String cluster) throws Exception {
        File log = home.resolve(name + ".log").toFile();
        servers.add(new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dorg.glassfish.gmbal.no.multipleUpperBoundsException=true",
                "-Dcom.torvevia.datafederator.server.home=" + home,
                "-Dcom.torvevia.datafederator.server.configuration=" + home.resolve("server.properties"),
                "-Dcomm.jdbc.port=" + port, "-Dcomm.jdbc.connIP=127.0.0.1", "-Dcomm.module.Simple=NONE",
                "-Dcom.torvevia.datafederator.server.clustermanager.basic_module_servers=" + cluster,
                "-Dcom.torvevia.datafederator.server.clustermanager.basic_module_server_name=" + name,
                "-cp", System.getProperty("java.class.path"), Server.class.getName())
                .redirectErrorStream(true).redirectOutput(log).start());
    }

    @AfterAll
    static void stop() {
        for (Process p : servers) {
            // Kills each server JVM without waiting for an orderly shutdown.
            p.destroyForcibly();
        }
        // http stays null when setup failed before creating it.
        if (http != null) {
            http.stop(0);
        }
    }

    @Test
    void remoteQueryReturnsAllRowsAndAPreparedStatementTakesAParameter() throws SQLException {
        try (Connection c = DriverManager.getConnection(urlA, "sysadmin", "sysadmin")) {
            // The check expects more than 20 procedure names in the first column, getTables among
            // them.
            List<String> procedures = rows(c.createStatement().executeQuery("CALL getProcedures()"));
            assertTrue(procedures.size() > 20 && procedures.contains("getTables"), procedures.toString());
            // The table has one row, so 40 + 2 yields a single value, read back through getString
            // as "42".
            PreparedStatement ps = c.prepareStatement("SELECT 40 + ? FROM \"one\".\"PUBLIC\".\"CUSTOMERS\"");
            ps.setInt(1, 2);
            assertEquals(List.of("42"), rows(ps.executeQuery()));
        }
    }

    /** A null catalog (none set), schema pattern or type list does not filter: the driver sends each as a typed null. */
    @Test
    void getTablesWithNullArgumentsListsTheTables() throws SQLException {
        try (Connection c = DriverManager.getConnection(urlA, "sysadmin", "sysadmin")) {
            assertTrue(rows(c.getMetaData().getTables(null, null, "%", null)).contains("one"));
        }
    }

    @Test
    void statementErrorReachesTheClientWithTheServerMessage() throws SQLException {
        try (Connection c = DriverManager.getConnection(urlA, "sysadmin", "sysadmin")) {
            SQLException e = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SELECT * FROM nowhere"));
            assertTrue(e.getMessage().contains("Invalid table or view name: nowhere"), e.getMessage());
        }
    }

    /** Only forward-only, read-only statements exist, so asking for a scrollable one fails instead of giving a forward-only one. */
    @Test
    void scrollableStatementIsRefused() throws SQLException {
        try (Connection c = DriverManager.getConnection(urlA, "sysadmin", "sysadmin")) {
            assertThrows(SQLException.class, () -> c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY));
        }
    }

    /** B caches the connector on its first query; only the invalidation A sends through its Site makes B read the change. */
    @Test
    void connectorChangeOnOneServerReachesTheOther() throws Exception {
        try (Connection a = DriverManager.getConnection(urlA, "sysadmin", "sysadmin");
                Connection b = DriverManager.getConnection(urlB, "sysadmin", "sysadmin")) {
            // B's first query reads a.xml and caches the connector.
            a.createStatement().executeQuery("CREATE CONNECTOR \"shop\" CONFIGURATION = '" + definition("a.xml") + "'");
            assertEquals(List.of("Alice"), rows(b.createStatement().executeQuery(CUSTOMERS)));
            a.createStatement().executeQuery("ALTER CONNECTOR \"shop\" SET CONFIGURATION = '" + definition("b.xml") + "'");
            List<String> seen = null;
            // Polls B up to 100 times, 100 ms apart (about 10 s), and stops once it returns Carol;
            // the first round always runs because seen starts as null.
            for (int i = 0; i < 100 && !List.of("Carol").equals(seen); i++) {
                Thread.sleep(100);
                seen = rows(b.createStatement().executeQuery(CUSTOMERS));
            }
            assertEquals(List.of("Carol"), seen);
        }
    }

    /**
     * The definition has an HTTP connection to the local server's port, DATA pathname /data with
     * the given file as pattern, and table CUSTOMERS whose NAME comes from
     * /shop/customer/name/text(). It holds no single quote, so it fits unescaped in the SQL string
     * literal.
     */
    private static String definition(String file) {
        return "<Wrapper WrapperClass=\"com.torvevia.datafederator.wrappers.XML.XMLWrapper.XMLWrapperFactory\"><Parameters><CONFIG>"
                + "<CONNECTION PROTOCOL=\"http\" HOST=\"127.0.0.1\" PORT=\"" + http.getAddress().getPort() + "\"/>"
                + "<DATA PATHNAME=\"/data\" PATTERN=\"" + file + "\"/></CONFIG><METADATA><TABLES>"
                + "<TABLE NAME=\"CUSTOMERS\" PATH=\"/shop/customer\"><COLUMN NAME=\"NAME\" TYPE=\"STRING\" SIZE=\"20\""
                + " ISNULLABLE=\"true\" PRIMARYKEY=\"true\" FOREIGNKEY=\"false\" PATH=\"/shop/customer/name/text()\"/>"
                + "</TABLE></TABLES></METADATA></Parameters></Wrapper>";
    }

    private static List<String> rows(ResultSet rs) throws SQLException {
        List<String> rows = new ArrayList<String>();
        // Collects column 1 of each row as text, then closes the result set.
        while (rs.next()) {
            rows.add(rs.getString(1));
        }
        rs.close();
        return rows;
    }

    private static int freePort() throws Exception {
        // Binding port 0 and closing the socket yields a port that was free at that moment, for a
        // server to bind later.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static boolean accepts(int port) {
        // Returns true once a TCP connection succeeds; any exception, such as a refused
        // connection, counts as not yet accepting.
        try (Socket s = new Socket("localhost", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
