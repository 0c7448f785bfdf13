/*
 * Starts an embedded server in a temporary home once for the class and sends every request as SQL
 * text over one shared connection. Results are read through TestServerHome.rows, which returns
 * each row as its columns joined by '|'. When the test database answers, start also registers a
 * JDBC connector named pg on it. Tests that touch the connector's tables guard themselves with
 * assumeTrue(pg); the others run either way. Tests that change session or system parameters reset
 * them, because the server and the connection are shared by every test in the class.
 */
package com.torvevia.datafederator.server.engine.request.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static com.torvevia.datafederator.server.params.TestServerHome.rows;

import com.torvevia.datafederator.server.params.TestServerHome;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The named commands, EXECUTE, OPTREE, CALL and ALTER requests through the embedded driver, one test per handler
 * (or group of handlers). Those on a connector's table use the PostgreSQL database that .ci/databases.sh starts
 * and are skipped when it is not running.
 */
class RequestHandlersTest {

    /**
     * Probed by start and embedded in the connector's configuration XML.
     */
    private static final String PG_URL = "jdbc:postgresql://127.0.0.1:55432/dftest";
    /**
     * System property that start points at server-home/lib/driverloader.jar unless it is already
     * set, so a value given to the JVM takes precedence.
     */
    private static final String EXTENSION_JAR = "com.torvevia.datafederator.connectors.jdbc.extension_jar";
    /**
     * Three-part quoted names (catalog pg, schema public, then the table), used as they stand in
     * both SQL and optree requests.
     */
    private static final String CUSTOMERS = "\"pg\".\"public\".\"customers\"";
    private static final String ORDERS = "\"pg\".\"public\".\"orders\"";
    private static final String QUERY = "SELECT \"name\" FROM " + CUSTOMERS + " WHERE \"id\" = 1";

    private static Connection con;
    /**
     * True when the test database answered at start; it also decides whether the pg connector was
     * created.
     */
    private static boolean pg;

    @BeforeAll
    static void start(@TempDir File home) throws Exception {
        pg = TestServerHome.testDatabaseRunning(PG_URL);
        if (System.getProperty(EXTENSION_JAR) == null) {
            System.setProperty(EXTENSION_JAR, new File("server-home/lib/driverloader.jar").getAbsolutePath());
        }
        con = TestServerHome.connectEmbeddedDriver(home);
        if (pg) {
            rows(con, "CREATE CONNECTOR \"pg\" CONFIGURATION = '<Wrapper WrapperClass=\"com.torvevia.datafederator.wrappers.Jdbc."
                    + "JdbcWrapperFactory\"><Parameters sourceType=\"GENERIC\" url=\"" + PG_URL + "\" jdbcClass=\"org.postgresql."
                    + "Driver\" user=\"dftest\" password=\"dftest\"/></Wrapper>'", 1);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        TestServerHome.disconnect(con);
    }

    @Test
    void helpListsTheRequestsAndPrintsTheHelpOfOne() throws SQLException {
        List<String> names = rows(con, "HELP", 1);
        assertTrue(names.containsAll(List.of("EXPLAIN PLAN", "RESET CARDINALITY", "OPTREE", "QUERY MONITORING")), names.toString());
        assertTrue(rows(con, "HELP EXPLAIN PLAN", 1).get(0).startsWith("EXPLAIN PLAN [WITH trace] FOR <sql query>"));
        // An unknown command answers with a row rather than raising an error, unlike the unknown
        // parameter given to ALTER SYSTEM below.
        assertEquals(List.of("Unknown command: NOSUCH"), rows(con, "HELP NOSUCH", 1));
    }

    /** SHOW_PLAN is locked without its key: a command runs, but answers one placeholder row under its class name. */
    @Test
    void executeRunsTheCommandAndHidesItsResultWhileShowPlanIsLocked() throws SQLException {
        assertEquals(List.of("CommandHelp=***"), rows(con, "EXECUTE help ()", 0));
        assertEquals(List.of("ExplainCommand=***"), rows(con, "EXECUTE explain -o -R () " + QUERY, 0));
    }

    @Test
    void alterSessionAndAlterSystemAreReadBackByTheParameterProcedures() throws SQLException {
        // Each SET is followed by a RESET, so the shared server leaves this test with its default
        // values.
        rows(con, "ALTER SESSION SET LOCALE = 'fr_FR'", 1);
        assertTrue(rows(con, "CALL getSessionParameters()", 2).contains("LOCALE|fr_FR"));
        rows(con, "ALTER SESSION RESET LOCALE", 1);
        assertEquals(List.of("System parameter MAX_CONJUNCTIONS set to 500."), rows(con, "ALTER SYSTEM SET MAX_CONJUNCTIONS = 500", 1));
        assertTrue(rows(con, "CALL getSystemParameters()", 6).contains("MAX_CONJUNCTIONS|500|1000|system|false|Optimization"));
        rows(con, "ALTER SYSTEM RESET MAX_CONJUNCTIONS", 1);
        SQLException e = assertThrows(SQLException.class, () -> rows(con, "ALTER SYSTEM SET NOSUCH = 1", 1));
        assertEquals("Unknown parameter 'NOSUCH'.", e.getMessage());
    }

    @Test
    void getFunctionsAndGetProceduresListTheBuiltIns() throws SQLException {
        assertTrue(rows(con, "CALL getFunctions()", 3).contains("abs|Returns the absolute value of a number.|Numeric functions"));
        assertTrue(rows(con, "CALL getProcedures()", 1).containsAll(List.of("getFunctions", "getProcedures", "getSessionParameters")));
    }

    @Test
    void clearCacheAndAWrongOption() throws SQLException {
        assertEquals(List.of("localhost|Success"), rows(con, "CLEAR CACHE WITH metadata", 2));
        // Only CATALOG is accepted as an option name here, and the error message quotes both names
        // in upper case.
        SQLException e = assertThrows(SQLException.class, () -> rows(con, "GET RECORDED STATISTICS WITH bogus = 'x'", 1));
        assertEquals("Invalid value for option GET RECORDED STATISTICS: expected CATALOG, found BOGUS.", e.getMessage());
    }

    @Test
    void describeAndParseSql() throws SQLException {
        assumeTrue(pg, "PostgreSQL test database not running (.ci/databases.sh)");
        // replaceFirst removes the first all-digit field together with its two bars, so a row like
        // name|12|VARCHAR|40 becomes name|VARCHAR|40 and the expectation does not depend on that
        // value.
        assertEquals(List.of("name|VARCHAR|40", "id|INTEGER|10"),
                rows(con, "DESCRIBE FOR SELECT \"name\", \"id\" FROM " + CUSTOMERS, 4).stream().map(r -> r.replaceFirst("\\|\\d+\\|", "|")).toList());
        assertEquals(List.of("Successful."), rows(con, "PARSE SQL FOR " + QUERY, 1));
        // With output_parsed_sql the reply carries the parsed query, whose WHERE predicate is
        // printed in parentheses.
        assertTrue(rows(con, "PARSE SQL WITH output_parsed_sql FOR " + QUERY, 1).get(0).contains("WHERE (\"id\" = 1)"));
    }

    @Test
    void explainPlanWithAndWithoutTrace() throws SQLException {
        assumeTrue(pg, "PostgreSQL test database not running (.ci/databases.sh)");
        String plan = rows(con, "EXPLAIN PLAN FOR " + QUERY, 1).get(0);
        // Without trace the plan is plain XML with no comments; with trace it includes access
        // lines that name the source table.
        assertTrue(plan.startsWith("<?xml") && !plan.contains("<!--"), plan);
        String traced = rows(con, "EXPLAIN PLAN WITH trace FOR " + QUERY, 1).get(0);
        assertTrue(traced.contains("Access[02] customers [pg.public.customers]"), traced);
    }

    /** EXPLAIN STATISTICS records the statistics a query needs; the other statistics commands then work on them. */
    @Test
    void statisticsCommandsOnAConnectorTable() throws SQLException {
        assumeTrue(pg, "PostgreSQL test database not running (.ci/databases.sh)");
        String table = "FOR table " + CUSTOMERS;
        // The steps depend on each other: each command works on the statistics and policies left
        // by the ones before it, and DROP STATISTICS at the end leaves nothing recorded for pg.
        assertEquals(List.of("pg|public|customers|null|null", "pg|public|customers|id|null"), rows(con, "EXPLAIN STATISTICS FOR " + QUERY, 5));
        assertEquals(List.of("4|DEFAULT|true"), cols(rows(con, "REFRESH CARDINALITY " + table, 13), 4, 10, 11));
        assertEquals(List.of("42|42|4|DEFAULT|true"), cols(rows(con, "RESET CARDINALITY " + table + " = 42", 13), 4, 6, 8, 10, 11));
        assertEquals(List.of("USER|true"), cols(rows(con, "RESET POLICY " + table + " = USER", 13), 10, 11));
        assertEquals(List.of("false|Invaild value: NOPE"), cols(rows(con, "RESET POLICY " + table + " = NOPE", 13), 11, 12));
        // Resetting without a value clears the override in field 6, while the USER policy set
        // above stays in place.
        assertEquals(List.of("4|null|USER"), cols(rows(con, "RESET CARDINALITY " + table, 13), 4, 6, 10));
        assertTrue(cols(rows(con, "GET RECORDED STATISTICS WITH catalog = 'pg'", 5), 2, 3, 4).containsAll(List.of("customers|null|4", "customers|id|null")));
        assertEquals(List.of("Success"), rows(con, "DROP STATISTICS pg", 1));
        assertEquals(List.of(), rows(con, "GET RECORDED STATISTICS WITH catalog = 'pg'", 1));
    }

    /** The FOR list is required: without it the request is a syntax error at the end of the input. */
    @Test
    void refreshAllCardinalitiesWithoutForIsASyntaxError() {
        SQLException e = assertThrows(SQLException.class, () -> rows(con, "REFRESH ALL CARDINALITIES", 13));
        assertTrue(e.getMessage().contains("<EOF>"), e.getMessage());
    }

    @Test
    void exportMetadataWritesAZip() throws Exception {
        assumeTrue(pg, "PostgreSQL test database not running (.ci/databases.sh)");
        String result = rows(con, "EXPORT METADATA FOR " + QUERY, 1).get(0);
        assertTrue(result.startsWith("Success: [") && result.endsWith(".zip]"), result);
        // The prefix 'Success: [' is 10 characters long, so substring(10, length - 1) leaves just
        // the path between the brackets.
        File zip = new File(result.substring(10, result.length() - 1));
        try (ZipFile z = new ZipFile(zip)) {
            assertTrue(z.getEntry("query.sql") != null && z.getEntry("pg_metadata.xml") != null);
        }
        // delete returns false when the file is missing, so this also checks that the path named a
        // real file, and it removes the zip afterwards.
        assertTrue(zip.delete());
    }

    @Test
    void queryMonitoringShowsARunningQueryThatCancelQueryStops() throws SQLException {
        assumeTrue(pg, "PostgreSQL test database not running (.ci/databases.sh)");
        // The cross product of customers with three copies of orders has as many rows as the four
        // table counts multiplied together. After the first fetch the query therefore still has
        // rows to give, and it shows in monitoring as waiting for the next fetch.
        try (Statement s = con.createStatement();
                ResultSet rs = s.executeQuery("SELECT a.\"name\" FROM " + CUSTOMERS + " a, " + ORDERS + " b, " + ORDERS + " c, " + ORDERS + " d")) {
            assertTrue(rs.next());
            String xml = rows(con, "QUERY MONITORING", 1).get(0);
            // Captures the id of the running SQL query whose status is READY_FOR_NEXT.
            Matcher m = Pattern.compile("queryID='([^']+)'[^>]*status='READY_FOR_NEXT' type='SQL_QUERY'").matcher(xml);
            assertTrue(m.find(), xml);
            // The reply is the query id, then two spaces, then the words marked for canceling.
            assertEquals(List.of(m.group(1) + "  marked for canceling"), rows(con, "CANCEL QUERY FOR " + m.group(1), 1));
            SQLException e = assertThrows(SQLException.class, () -> {
                // Drains the remaining rows: the first fetch after the cancel request raises the
                // cancellation error.
                while (rs.next()) {
                }
            });
            assertEquals("The query was canceled.", e.getMessage());
        }
        // An id that no query has gives an empty result, not an error.
        assertEquals(List.of(), rows(con, "CANCEL QUERY FOR 12345", 1));
    }

    @Test
    void optreeScansAndFiltersAConnectorTable() throws SQLException {
        assumeTrue(pg, "PostgreSQL test database not running (.ci/databases.sh)");
        // Scans three columns, keeps the rows whose third column is Paris, and projects the second
        // column under the name name.
        assertEquals(List.of("Alice", "Carol"), rows(con, "optree(filter(submit(\"pg\", scan(" + CUSTOMERS + ", {c0, c1, c2})), "
                + "(r0.c2 = 'Paris'), {c1}), {\"name\"});", 1));
        // the executor's Scan prints no column list when it keeps all columns
        assertEquals(List.of("Alice", "Carol"), rows(con, "optree(filter(submit(\"pg\", scan(" + CUSTOMERS + ")), "
                + "(r0.c2 = 'Paris'), {c1}), {\"name\"});", 1));
    }

    /** A left outer merge join submitted to the source keeps the customer without orders. */
    @Test
    void optreeSubmitsALeftOuterMergeJoin() throws SQLException {
        assumeTrue(pg, "PostgreSQL test database not running (.ci/databases.sh)");
        // Joins each customer's first column to the second column of orders, keeping customers
        // that have no matching order.
        List<String> rows = rows(con, "optree(submit(\"pg\", merge_leftouterjoin(scan(" + CUSTOMERS + "), scan(" + ORDERS + "), "
                + "r0.c0 = r1.c1 ASC, {c1, c5})), {\"name\", \"amount\"});", 2);
        // Looks for the row of the customer without orders by its name followed by the column
        // separator.
        assertTrue(rows.stream().anyMatch(r -> r.startsWith("Dave|")), rows.toString());
    }

    @Test
    void optreeOrderedAggregateWithoutDistinct() throws SQLException {
        // Runs without the database: the two evaluate rows, 1 and 2, give a sum of 3 and a count
        // of 2.
        assertEquals(List.of("3|2"), rows(con, "optree(ordered_agg(union_all(evaluate(1), evaluate(2)), {sum(ALL c0), count(ALL c0)}), "
                + "{\"s\", \"n\"});", 2));
    }

    /** An invalid policy in one catalog and an unknown table in another: each gives one error row. */
    @Test
    void resetPolicyReportsEachInvalidValueOnce() throws SQLException {
        assumeTrue(pg, "PostgreSQL test database not running (.ci/databases.sh)");
        // Fields 0 and 11 are the catalog and the success flag; one row per catalog shows that
        // each error is reported once.
        assertEquals(List.of("nocat|false", "pg|false"), cols(rows(con, "RESET POLICY FOR table \"nocat\".\"public\".\"t\" = USER, table "
                + CUSTOMERS + " = NOPE", 13), 0, 11));
    }

    /** The given columns (0-based) of rows joined by '|'. */
    private static List<String> cols(List<String> rows, int... columns) {
        // Splitting with limit -1 keeps trailing empty fields, so a row ending in an empty column
        // still has every index. The columns argument must hold at least one index, because the
        // builder starts from columns[0].
        List<String> out = new ArrayList<String>();
        for (String row : rows) {
            String[] v = row.split("\\|", -1);
            StringBuilder b = new StringBuilder(v[columns[0]]);
            for (int i = 1; i < columns.length; i++) {
                b.append('|').append(v[columns[i]]);
            }
            out.add(b.toString());
        }
        return out;
    }
}
