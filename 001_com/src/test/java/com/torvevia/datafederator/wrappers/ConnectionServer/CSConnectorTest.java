/*
 * Sets up one connector over a PostgreSQL database through the embedded driver, then checks
 * metadata calls, a grouped join, a prepared statement, an error passed up from a bad connect
 * string, and the connector description. The static connection that start opens is shared by every
 * test and used by create, so start must run first. stop passes to the helper both connector names
 * the class creates.
 */
package com.torvevia.datafederator.wrappers.ConnectionServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static com.torvevia.datafederator.server.params.TestServerHome.execute;
import static com.torvevia.datafederator.server.params.TestServerHome.rows;

import com.torvevia.datafederator.server.params.TestServerHome;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A CSWrapper connector (Connection Server middleware, network layer JDBC) on the PostgreSQL database that
 * .ci/databases.sh starts with databases/testdb.sql, queried through the embedded driver.
 * Skipped when that database is not running.
 */
class CSConnectorTest {

    /**
     * Must match the address of the test database; start probes it first, and when nothing
     * answers, the assumption skips every test in the class.
     */
    private static final String PG_URL = "jdbc:postgresql://127.0.0.1:55432/dftest";
    /**
     * Three-part prefix of connector name then source schema, so a table is written as CS plus the
     * quoted table name.
     */
    private static final String CS = "\"cs\".\"public\".";

    private static Connection con;

    @BeforeAll
    static void start(@TempDir File home) throws Exception {
        assumeTrue(TestServerHome.testDatabaseRunning(PG_URL), "test database not running (.ci/databases.sh)");
        con = TestServerHome.connectEmbeddedDriver(home);
        create("cs", PG_URL);
    }

    @AfterAll
    static void stop() throws Exception {
        TestServerHome.disconnect(con, "cs", "wrong");
    }

    @Test
    void getTablesAndGetColumnsListTheSourceTables() throws SQLException {
        // Each expected entry is one row with its columns joined by a bar; getTables yields both
        // tables of the public schema.
        assertEquals(List.of("cs|public|customers", "cs|public|orders"), rows(con, "CALL getTables('cs', '%', '%')", 3));
        // Only the text after the last bar is kept, the column name, so the check is on the column
        // order of orders.
        assertEquals(List.of("id", "customer_id", "amount"),
                rows(con, "CALL getColumns('cs', 'public', 'orders', '%')", 4).stream()
                        .map(r -> r.substring(r.lastIndexOf('|') + 1)).toList());
    }

    @Test
    void selectWithJoinAndFilterAndPreparedStatement() throws SQLException {
        assertEquals(List.of("Alice|150", "Carol|60"),
                rows(con, "SELECT c.\"name\", SUM(o.\"amount\") FROM " + CS + "\"customers\" c, " + CS + "\"orders\" o"
                        + " WHERE o.\"customer_id\" = c.\"id\" AND c.\"city\" = 'Paris' GROUP BY c.\"name\" ORDER BY 1", 2));
        try (PreparedStatement ps = con.prepareStatement(
                "SELECT \"name\" FROM " + CS + "\"customers\" WHERE \"city\" = ? ORDER BY \"name\"")) {
            ps.setString(1, "Lyon");
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                assertEquals("Bob", rs.getString(1));
                assertFalse(rs.next());
            }
        }
    }

    @Test
    void wrongConnectStringReportsTheMiddlewareError() {
        // Both steps sit in the lambda, so the test passes whether the bad database is reported
        // when the connector is created or on its first metadata call.
        SQLException e = assertThrows(SQLException.class, () -> {
            create("wrong", "jdbc:postgresql://127.0.0.1:55432/nosuchdb");
            rows(con, "CALL getTables('wrong', '%', '%')", 3);
        });
        assertTrue(e.getMessage().contains("database \"nosuchdb\" does not exist"), e.getMessage());
    }

    @Test
    void getConnectorInfoListsTheNetworkLayers() throws SQLException {
        // Rows are joined with newlines so the XML description can be searched as one string.
        String info = String.join("\n", rows(con, "CALL getConnectorInfo('CSWrapper')", 0));
        assertTrue(info.contains("<NetworkLayer name=\"JDBC\">") && info.contains("<Database name=\"PostgreSQL 9\"/>"), info);
    }

    private static void create(String name, String url) throws SQLException {
        // The XML sits inside a single-quoted SQL literal and the url inside a double-quoted
        // attribute, so neither name nor url may hold either quote; the connect string is the url
        // prefixed with URL=.
        execute(con, "CREATE CONNECTOR \"" + name + "\" CONFIGURATION = '<Wrapper WrapperName=\"CSWrapper\"><Parameters"
                + " networkLayer=\"JDBC\" dbms=\"PostgreSQL 9\" connectString=\"URL=" + url
                + "\" user=\"dftest\" password=\"dftest\" tableTypes=\"TABLE\"/></Wrapper>'");
    }
}
