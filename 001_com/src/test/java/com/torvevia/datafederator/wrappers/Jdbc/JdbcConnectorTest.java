/*
 * Creates JDBC connectors on a PostgreSQL and a MariaDB database through the embedded driver and
 * runs metadata calls, single-source and cross-source queries, an EXPLAIN PLAN, a
 * DECIMAL-to-boolean read, an error case and a DROP CONNECTOR against them. start sets the
 * extension jar property, opens the shared static connection and creates pg and maria. Tests that
 * need more connectors add them through create on the same connection, and stop names the ones
 * that remain.
 */
package com.torvevia.datafederator.wrappers.Jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static com.torvevia.datafederator.server.params.TestServerHome.execute;
import static com.torvevia.datafederator.server.params.TestServerHome.rows;

import com.torvevia.datafederator.server.params.TestServerHome;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * JDBC connectors on the PostgreSQL (sourceType GENERIC) and MariaDB (sourceType MYSQL) databases that
 * .ci/databases.sh starts with databases/testdb.sql, queried through the embedded driver.
 * Skipped when those databases are not running.
 */
class JdbcConnectorTest {

    private static final String PG_URL = "jdbc:postgresql://127.0.0.1:55432/dftest";
    private static final String MARIA_URL = "jdbc:mariadb://127.0.0.1:53306/dftest";
    /**
     * System property naming the driver loader jar; start fills it in only when the run has not
     * set it.
     */
    private static final String EXTENSION_JAR = "com.torvevia.datafederator.connectors.jdbc.extension_jar";
    private static final String PG = "\"pg\".\"public\".";
    private static final String MARIA = "\"maria\".\"dftest\".";

    private static Connection con;

    @BeforeAll
    static void start(@TempDir File home) throws Exception {
        assumeTrue(TestServerHome.testDatabaseRunning(PG_URL) && TestServerHome.testDatabaseRunning(MARIA_URL),
                "test databases not running (.ci/databases.sh)");
        // A value given to the run is kept; otherwise the relative path is resolved against the
        // working directory and set before any connector is created.
        if (System.getProperty(EXTENSION_JAR) == null) {
            System.setProperty(EXTENSION_JAR, new File("server-home/lib/driverloader.jar").getAbsolutePath());
        }
        con = TestServerHome.connectEmbeddedDriver(home);
        create("pg", "sourceType=\"GENERIC\" url=\"" + PG_URL + "\" jdbcClass=\"org.postgresql.Driver\" tableTypes=\"TABLE;VIEW\"");
        create("maria", "sourceType=\"MYSQL\" url=\"" + MARIA_URL + "\""); // driver class from mysql.cfg
    }

    @AfterAll
    static void stop() throws Exception {
        // gone is left out because dropConnectorRemovesIt drops it itself; server is created by
        // the getSchemas test.
        TestServerHome.disconnect(con, "pg", "maria", "server");
    }

    @Test
    void getTablesAndGetColumnsListTheSourceTables() throws SQLException {
        // rows must return a modifiable list, since addAll appends the MariaDB rows to it; pg
        // tables come first because of the call order.
        List<String> tables = rows(con, "CALL getTables('pg', '%', '%')", 3);
        tables.addAll(rows(con, "CALL getTables('maria', '%', '%')", 3));
        assertEquals(List.of("pg|public|customers", "pg|public|orders", "maria|dftest|customers", "maria|dftest|orders"),
                tables);
        assertEquals(List.of("id", "customer_id", "amount"),
                rows(con, "CALL getColumns('maria', 'dftest', 'orders', '%')", 4).stream()
                        .map(r -> r.substring(r.lastIndexOf('|') + 1)).toList());
    }

    /** Without a database in the URL the connection has no current catalog, so the catalogs are listed. */
    @Test
    void getSchemasListsTheCatalogsOfAConnectorWithoutDatabase() throws SQLException {
        create("server", "sourceType=\"MYSQL\" url=\"jdbc:mariadb://127.0.0.1:53306/\"");
        assertTrue(rows(con, "CALL getSchemas('server')", 1).contains("dftest"));
    }

    @ParameterizedTest
    @ValueSource(strings = {PG, MARIA})
    void selectWhereJoinGroupByOrderBy(String schema) throws SQLException {
        assertEquals(List.of("Alice", "Carol"),
                rows(con, "SELECT \"name\" FROM " + schema + "\"customers\" WHERE \"city\" = 'Paris' ORDER BY \"name\"", 1));
        // ORDER BY 2 DESC sorts on the sum, so Paris with 210 comes before Lyon with 70.
        assertEquals(List.of("Paris|210", "Lyon|70"),
                rows(con, "SELECT c.\"city\", SUM(o.\"amount\") FROM " + schema + "\"customers\" c, " + schema
                        + "\"orders\" o WHERE o.\"customer_id\" = c.\"id\" GROUP BY c.\"city\" ORDER BY 2 DESC", 2));
    }

    @Test
    void joinsAPostgreSQLTableWithAMariaDBTable() throws SQLException {
        // Customers come from PostgreSQL and orders from MariaDB, so the join and grouping are
        // done above both sources.
        assertEquals(List.of("Alice|150", "Bob|70", "Carol|60"),
                rows(con, "SELECT c.\"name\", SUM(o.\"amount\") FROM " + PG + "\"customers\" c JOIN " + MARIA
                        + "\"orders\" o ON o.\"customer_id\" = c.\"id\" GROUP BY c.\"name\" ORDER BY c.\"name\"", 2));
    }

    /** The HAVING condition uses more aggregates than the SELECT list has columns, next to a subquery predicate. */
    @Test
    void havingWithASubqueryAndMoreAggregatesThanSelectedColumns() throws SQLException {
        // The subquery reads PostgreSQL while the outer query reads MariaDB; only customers 1 and
        // 2 pass all three conditions.
        assertEquals(List.of("1", "2"),
                rows(con, "SELECT o.\"customer_id\" FROM " + MARIA + "\"orders\" o GROUP BY o.\"customer_id\" HAVING SUM(o.\"amount\") > 50"
                        + " AND MAX(o.\"amount\") > 40 AND MIN(o.\"id\") IN (SELECT \"id\" FROM " + PG + "\"orders\") ORDER BY 1", 1));
    }

    @Test
    void explainPlanShowsTheQuerySentToEachSource() throws SQLException {
        String plan = String.join("\n", rows(con, "EXPLAIN PLAN FOR SELECT c.\"name\", o.\"amount\" FROM " + PG
                + "\"customers\" c, " + MARIA + "\"orders\" o WHERE o.\"customer_id\" = c.\"id\" AND c.\"city\" = 'Lyon'", 1));
        // Each source gets its own dialect: double-quoted names with the Lyon filter pushed into
        // the PostgreSQL query, backquoted names for MariaDB.
        assertTrue(plan.contains("FROM \"public\".\"customers\" T1 WHERE (T1.\"city\" = 'Lyon')"), plan);
        assertTrue(plan.contains("FROM `dftest`.`orders` T1"), plan);
    }

    @Test
    void getBooleanReadsANonzeroDecimalAsTrue() throws SQLException {
        try (Statement s = con.createStatement(); ResultSet rs = s.executeQuery(
                "SELECT CAST(\"amount\" AS DECIMAL(10, 2)) FROM " + PG + "\"orders\" WHERE \"id\" = 10")) {
            assertTrue(rs.next());
            // The type is checked first so the getBoolean call below is known to read a DECIMAL
            // column.
            assertEquals(Types.DECIMAL, rs.getMetaData().getColumnType(1));
            assertTrue(rs.getBoolean(1));
        }
    }

    @Test
    void unknownColumnIsReported() {
        SQLException e = assertThrows(SQLException.class,
                () -> rows(con, "SELECT \"nosuch\" FROM " + MARIA + "\"customers\"", 1));
        assertTrue(e.getMessage().contains("nosuch"), e.getMessage());
    }

    @Test
    void analyticFunctionsWhoseKeysMustBeReordered() throws SQLException {
        // Each row is id|first rank|second rank; the first rank is always 1, and the second falls
        // from 4 to 1 as the ids rise from 1 to 4.
        assertEquals(List.of("1|1|4", "2|1|3", "3|1|2", "4|1|1"),
                rows(con, "SELECT c.\"id\", RANK() OVER (PARTITION BY c.\"city\", c.\"name\" ORDER BY c.\"id\" DESC), "
                        + "RANK() OVER (ORDER BY c.\"name\" DESC, c.\"city\", c.\"id\" DESC) FROM " + PG
                        + "\"customers\" c ORDER BY 1", 3));
    }

    @Test
    void dropConnectorRemovesIt() throws SQLException {
        create("gone", "sourceType=\"MYSQL\" url=\"" + MARIA_URL + "\"");
        // A count of 4 shows the connector works before the drop; the same query must then fail.
        assertEquals(List.of("4"), rows(con, "SELECT COUNT(*) FROM \"gone\".\"dftest\".\"customers\"", 1));
        execute(con, "DROP CONNECTOR \"gone\"");
        assertThrows(SQLException.class, () -> rows(con, "SELECT COUNT(*) FROM \"gone\".\"dftest\".\"customers\"", 1));
    }

    private static void create(String name, String parameters) throws SQLException {
        // Here the wrapper is named by its factory class through WrapperClass; parameters are
        // spliced as attribute text before the shared user and password, so they must hold no
        // single quote.
        execute(con, "CREATE CONNECTOR \"" + name + "\" CONFIGURATION = '<Wrapper WrapperClass=\""
                + JdbcWrapperFactory.class.getName() + "\"><Parameters " + parameters
                + " user=\"dftest\" password=\"dftest\"/></Wrapper>'");
    }
}
