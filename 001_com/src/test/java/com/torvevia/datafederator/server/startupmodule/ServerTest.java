/*
 * Starts Server in a child JVM and talks to it through SimpleClient and ShutdownServer; one test
 * instead uses the embedded driver in the test JVM. startServer points the home, the configuration
 * file and the ports at a temporary directory and free ports, then waits until the Simple port
 * accepts. The child's output goes to server.log, which failure messages include. Teardown clears
 * the properties after each test. The test that needs a database is skipped when none answers at
 * the fixed local URL.
 */
package com.torvevia.datafederator.server.startupmodule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.torvevia.datafederator.misc.ShutdownServer;
import com.torvevia.datafederator.misc.SimpleClient;
import com.torvevia.datafederator.server.api.LSDriver;
import com.torvevia.datafederator.server.params.StartupParameters;
import com.torvevia.datafederator.server.params.TestServerHome;
import com.torvevia.datafederator.server.security.BasicAuthenticationModule;
import com.torvevia.datafederator.wrappers.Jdbc.JdbcWrapperFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerTest {

    /**
     * Set to the same free port as "leselect.util.simpleclient.port" in the test JVM, and passed
     * to the child with -D.
     */
    private static final String SIMPLE_PORT = "com.torvevia.datafederator.server.comm.simple.port";
    private static final String PG_URL = "jdbc:postgresql://127.0.0.1:55432/dftest";

    @TempDir
    Path home;

    @AfterEach
    void clearProperties() {
        // Removes what configure and startServer set, so the next test starts without them.
        TestServerHome.clearProperties();
        System.clearProperty(SIMPLE_PORT);
        System.clearProperty("leselect.util.simpleclient.port");
    }

    /** Server.main in a child JVM on free ports: SimpleClient gets answers and errors, ShutdownServer ends the process. */
    @Test
    void serverAnswersTheSimpleClientAndStopsOnShutdown() throws Exception {
        Process server = startServer();
        try {
            // Three lines in one session. Once ERRORCODE is on, the error for the missing table
            // ends with its SQLState and error code.
            String text = simpleClient("CALL getConnectors('%')", "SET ERRORCODE ON", "SELECT * FROM nowhere");
            assertTrue(text.contains("NAME | MODIFICATION_TIME | CUSTOM_PROPERTIES"), text);
            assertTrue(text.contains("ERRORCODE is ON"), text);
            assertTrue(text.matches("(?s).*nowhere.*\\nSQLState: \\w+, error code: \\d+.*"), text);

            ShutdownServer.main(new String[0]);
            // Waits up to 60 seconds for the child to exit, and puts the log in the failure
            // message.
            assertTrue(server.waitFor(60, TimeUnit.SECONDS), "server did not stop: " + Files.readString(home.resolve("server.log")));
        } finally {
            // Runs even when an assertion fails, so no child process outlives the test.
            server.destroyForcibly();
        }
    }

    /** A LEFT OUTER JOIN row without a match prints null, not the value of the row before. */
    @Test
    void simpleModulePrintsNullValues() throws Exception {
        // Skips the test rather than failing it when the database does not answer.
        assumeTrue(TestServerHome.testDatabaseRunning(PG_URL), "test database not running (.ci/databases.sh)");
        Process server = startServer();
        try {
            String text = simpleClient("CREATE CONNECTOR \"pg\" CONFIGURATION = '<Wrapper WrapperClass=\"" + JdbcWrapperFactory.class.getName()
                    + "\"><Parameters sourceType=\"GENERIC\" url=\"" + PG_URL + "\" jdbcClass=\"org.postgresql.Driver\""
                    + " user=\"dftest\" password=\"dftest\"/></Wrapper>'", "SELECT c.\"name\", o.\"amount\" FROM \"pg\".\"public\".\"customers\" c"
                    + " LEFT OUTER JOIN \"pg\".\"public\".\"orders\" o ON o.\"customer_id\" = c.\"id\" ORDER BY 1, 2");
            // Rows sort by name, then amount: Carol has an order of 30 and Dave has none, so Dave
            // prints null.
            assertTrue(text.contains("Carol | 30\nDave | null\n"), text);
        } finally {
            server.destroyForcibly();
        }
    }

    /** A character the SQL lexer does not know answers an error, and the session answers the next line. */
    @Test
    void simpleSessionGoesOnAfterALexicalError() throws Exception {
        Process server = startServer();
        try {
            String text = simpleClient("SELECT 'a' || 'b' FROM nowhere", "CALL getConnectors('%')");
            // Column 12 is the first "|" after "SELECT 'a' ". The answer to the second line
            // follows in the same output.
            assertTrue(text.matches("(?s)Lexical error at line 1, column 12\\..*\\nNAME \\| MODIFICATION_TIME.*"), text);
        } finally {
            server.destroyForcibly();
        }
    }

    /** Server.main in a child JVM on free ports, once its Simple module accepts; its output goes to server.log. */
    private Process startServer() throws Exception {
        String port = String.valueOf(freePort());
        // Creates server.properties in home and sets the properties in this JVM; the child gets
        // the same values through -D options.
        TestServerHome.configure(home.toFile());
        System.setProperty(SIMPLE_PORT, port);
        System.setProperty("leselect.util.simpleclient.port", port);
        File log = home.resolve("server.log").toFile();
        // Uses the same java binary and class path, plus a second free port for the JDBC module.
        // Standard error is merged into server.log.
        Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dorg.glassfish.gmbal.no.multipleUpperBoundsException=true",
                "-D" + StartupParameters.LESELECT_HOME_PARAMETER + "=" + home,
                "-D" + StartupParameters.SERVERCONFIG_FILE_PARAMETER + "=" + home.resolve("server.properties"),
                "-D" + SIMPLE_PORT + "=" + port, "-Dcomm.jdbc.port=" + freePort(),
                "-Dcom.torvevia.datafederator.connectors.jdbc.extension_jar=" + new File("server-home/lib/driverloader.jar").getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), Server.class.getName())
                .redirectErrorStream(true).redirectOutput(log).start();
        // Polls every 200 ms, failing with the log if the child exits or after 600 tries, about
        // two minutes.
        for (int i = 0; !accepts(Integer.parseInt(port)); i++) {
            if (!server.isAlive() || i >= 600) {
                server.destroyForcibly();
                fail("server did not start: " + Files.readString(log.toPath()));
            }
            Thread.sleep(200);
        }
        return server;
    }

    /** What SimpleClient prints for the given lines. */
    private static String simpleClient(String... lines) throws Exception {
        // SimpleClient prints to System.out, so that stream is swapped for a UTF-8 buffer and
        // restored in finally, even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream answers = new ByteArrayOutputStream();
        System.setOut(new PrintStream(answers, true, "UTF-8"));
        try {
            SimpleClient.main(lines);
        } finally {
            System.setOut(out);
        }
        return answers.toString("UTF-8");
    }

    /** The embedded driver starts the core on its first connection and runs a CALL. */
    @Test
    void embeddedDriverRunsACall() throws Exception {
        // No child JVM here: the first connection of the driver starts the core in this JVM from
        // the empty configuration.
        TestServerHome.configure(home.toFile());
        Class.forName(LSDriver.class.getName());
        try (Connection c = DriverManager.getConnection("jdbc:datafederator:", BasicAuthenticationModule.SYSADMIN_USER,
                BasicAuthenticationModule.SYSADMIN_PASSWORD);
                ResultSet rs = c.createStatement().executeQuery("CALL getSystemParameters()")) {
            String locale = null;
            // Scans every row; locale stays null if DEFAULT_LOCALE is absent, and the assertion
            // then fails.
            while (rs.next()) {
                if ("DEFAULT_LOCALE".equals(rs.getString(1))) {
                    locale = rs.getString(2);
                }
            }
            assertEquals("en_US", locale);
        }
    }

    private static int freePort() throws Exception {
        // Port 0 lets the operating system pick a free port; the socket closes on return, leaving
        // the port unbound.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static boolean accepts(int port) {
        // Any exception while connecting counts as not yet accepting.
        try (Socket s = new Socket("localhost", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
