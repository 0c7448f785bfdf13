package com.torvevia.datafederator.server.engine.request.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.torvevia.datafederator.server.params.StartupParameters;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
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

    private static final String PG_URL = "jdbc:postgresql://127.0.0.1:55432/dftest";
    private static final String EXTENSION_JAR = "com.torvevia.datafederator.connectors.jdbc.extension_jar";
    private static final String CUSTOMERS = "\"pg\".\"public\".\"customers\"";
    private static final String ORDERS = "\"pg\".\"public\".\"orders\"";
    private static final String QUERY = "SELECT \"name\" FROM " + CUSTOMERS + " WHERE \"id\" = 1";

    private static Connection con;
    private static boolean pg;

    @BeforeAll
    static void start(@TempDir File home) throws Exception {
        DriverManager.setLoginTimeout(3);
        try (Connection c = DriverManager.getConnection(PG_URL, "dftest", "dftest")) {
            pg = true;
        } catch (SQLException e) {
            pg = false;
        }
        File conf = new File(home, "server.properties");
        conf.createNewFile();
        System.setProperty(StartupParameters.LESELECT_HOME_PARAMETER, home.getPath());
        System.setProperty(StartupParameters.SERVERCONFIG_FILE_PARAMETER, conf.getPath());
        if (System.getProperty(EXTENSION_JAR) == null) {
            System.setProperty(EXTENSION_JAR, new File("server-home/lib/driverloader.jar").getAbsolutePath());
        }
        Class.forName("com.torvevia.datafederator.server.api.LSDriver");
        con = DriverManager.getConnection("jdbc:datafederator:", "sysadmin", "sysadmin");
        if (pg) {
            rows("CREATE CONNECTOR \"pg\" CONFIGURATION = '<Wrapper WrapperClass=\"com.torvevia.datafederator.wrappers.Jdbc."
                    + "JdbcWrapperFactory\"><Parameters sourceType=\"GENERIC\" url=\"" + PG_URL + "\" jdbcClass=\"org.postgresql."
                    + "Driver\" user=\"dftest\" password=\"dftest\"/></Wrapper>'", 1);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        if (con != null) {
            con.close();
        }
        System.clearProperty(StartupParameters.LESELECT_HOME_PARAMETER);
        System.clearProperty(StartupParameters.SERVERCONFIG_FILE_PARAMETER);
    }

    @Test
    void helpListsTheRequestsAndPrintsTheHelpOfOne() throws SQLException {
        List<String> names = rows("HELP", 1);
        assertTrue(names.containsAll(List.of("EXPLAIN PLAN", "RESET CARDINALITY", "OPTREE", "QUERY MONITORING")), names.toString());
        assertTrue(rows("HELP EXPLAIN PLAN", 1).get(0).startsWith("EXPLAIN PLAN [WITH trace] FOR <sql query>"));
        assertEquals(List.of("Unknown command: NOSUCH"), rows("HELP NOSUCH", 1));
    }

    /** SHOW_PLAN is locked without its key: a command runs, but answers one placeholder row under its class name. */
    @Test
    void executeRunsTheCommandAndHidesItsResultWhileShowPlanIsLocked() throws SQLException {
        assertEquals(List.of("CommandHelp=***"), rows("EXECUTE help ()", 0));
        assertEquals(List.of("ExplainCommand=***"), rows("EXECUTE explain -o -R () SELECT 1", 0));
    }

    @Test
    void alterSessionAndAlterSystemAreReadBackByTheParameterProcedures() throws SQLException {
        rows("ALTER SESSION SET LOCALE = 'fr_FR'", 1);
        assertTrue(rows("CALL getSessionParameters()", 2).contains("LOCALE|fr_FR"));
        rows("ALTER SESSION RESET LOCALE", 1);
        assertEquals(List.of("System parameter MAX_CONJUNCTIONS set to 500."), rows("ALTER SYSTEM SET MAX_CONJUNCTIONS = 500", 1));
        assertTrue(rows("CALL getSystemParameters()", 6).contains("MAX_CONJUNCTIONS|500|1000|system|false|Optimization"));
        rows("ALTER SYSTEM RESET MAX_CONJUNCTIONS", 1);
        SQLException e = assertThrows(SQLException.class, () -> rows("ALTER SYSTEM SET NOSUCH = 1", 1));
        assertEquals("Unknown parameter 'NOSUCH'.", e.getMessage());
    }

    @Test
    void getFunctionsAndGetProceduresListTheBuiltIns() throws SQLException {
        assertTrue(rows("CALL getFunctions()", 3).contains("abs|Returns the absolute value of a number.|Numeric functions"));
        assertTrue(rows("CALL getProcedures()", 1).containsAll(List.of("getFunctions", "getProcedures", "getSessionParameters")));
    }

    @Test
    void clearCacheAndAWrongOption() throws SQLException {
        assertEquals(List.of("localhost|Success"), rows("CLEAR CACHE WITH metadata", 2));
        SQLException e = assertThrows(SQLException.class, () -> rows("GET RECORDED STATISTICS WITH bogus = 'x'", 1));
        assertEquals("Invalid value for option GET RECORDED STATISTICS: expected CATALOG, found BOGUS.", e.getMessage());
    }

    @Test
    void describeAndParseSql() throws SQLException {
        assumeTrue(pg, "PostgreSQL test database not running (.ci/databases.sh)");
        assertEquals(List.of("name|VARCHAR|40", "id|INTEGER|10"),
                rows("DESCRIBE FOR SELECT \"name\", \"id\" FROM " + CUSTOMERS, 4).stream().map(r -> r.replaceFirst("\\|\\d+\\|", "|")).toList());
        assertEquals(List.of("Successful."), rows("PARSE SQL FOR " + QUERY, 1));
        assertTrue(rows("PARSE SQL WITH output_parsed_sql FOR " + QUERY, 1).get(0).contains("WHERE (\"id\" = 1)"));
    }

    @Test
    void explainPlanWithAndWithoutTrace() throws SQLException {
        assumeTrue(pg, "PostgreSQL test database not running (.ci/databases.sh)");
        String plan = rows("EXPLAIN PLAN FOR " + QUERY, 1).get(0);
        assertTrue(plan.startsWith("<?xml") && !plan.contains("<!--"), plan);
        String traced = rows("EXPLAIN PLAN WITH trace FOR " + QUERY, 1).get(0);
        assertTrue(traced.contains("Access[02] customers [pg.public.customers]"), traced);
    }

    /** EXPLAIN STATISTICS records the statistics a query needs; the other statistics commands then work on them. */
    @Test
    void statisticsCommandsOnAConnectorTable() throws SQLException {
        assumeTrue(pg, "PostgreSQL test database not running (.ci/databases.sh)");
        String table = "FOR table " + CUSTOMERS;
        assertEquals(List.of("pg|public|customers|null|null", "pg|public|customers|id|null"), rows("EXPLAIN STATISTICS FOR " + QUERY, 5));
        assertEquals(List.of("4|DEFAULT|true"), cols(rows("REFRESH CARDINALITY " + table, 13), 4, 10, 11));
        assertEquals(List.of("42|42|4|DEFAULT|true"), cols(rows("RESET CARDINALITY " + table + " = 42", 13), 4, 6, 8, 10, 11));
        assertEquals(List.of("USER|true"), cols(rows("RESET POLICY " + table + " = USER", 13), 10, 11));
        assertEquals(List.of("false|Invaild value: NOPE"), cols(rows("RESET POLICY " + table + " = NOPE", 13), 11, 12));
        assertEquals(List.of("4|null|USER"), cols(rows("RESET CARDINALITY " + table, 13), 4, 6, 10));
        assertTrue(cols(rows("GET RECORDED STATISTICS WITH catalog = 'pg'", 5), 2, 3, 4).containsAll(List.of("customers|null|4", "customers|id|null")));
        assertEquals(List.of("Success"), rows("DROP STATISTICS pg", 1));
        assertEquals(List.of(), rows("GET RECORDED STATISTICS WITH catalog = 'pg'", 1));
    }

    @Test
    void exportMetadataWritesAZip() throws Exception {
        assumeTrue(pg, "PostgreSQL test database not running (.ci/databases.sh)");
        String result = rows("EXPORT METADATA FOR " + QUERY, 1).get(0);
        assertTrue(result.startsWith("Success: [") && result.endsWith(".zip]"), result);
        File zip = new File(result.substring(10, result.length() - 1));
        try (ZipFile z = new ZipFile(zip)) {
            assertTrue(z.getEntry("query.sql") != null && z.getEntry("pg_metadata.xml") != null);
        }
        assertTrue(zip.delete());
    }

    @Test
    void queryMonitoringShowsARunningQueryThatCancelQueryStops() throws SQLException {
        assumeTrue(pg, "PostgreSQL test database not running (.ci/databases.sh)");
        try (Statement s = con.createStatement();
                ResultSet rs = s.executeQuery("SELECT a.\"name\" FROM " + CUSTOMERS + " a, " + ORDERS + " b, " + ORDERS + " c, " + ORDERS + " d")) {
            assertTrue(rs.next());
            String xml = rows("QUERY MONITORING", 1).get(0);
            Matcher m = Pattern.compile("queryID='([^']+)'[^>]*status='READY_FOR_NEXT' type='SQL_QUERY'").matcher(xml);
            assertTrue(m.find(), xml);
            assertEquals(List.of(m.group(1) + "  marked for canceling"), rows("CANCEL QUERY FOR " + m.group(1), 1));
            SQLException e = assertThrows(SQLException.class, () -> {
                while (rs.next()) {
                }
            });
            assertEquals("The query was canceled.", e.getMessage());
        }
        assertEquals(List.of(), rows("CANCEL QUERY FOR 12345", 1));
    }

    @Test
    void optreeScansAndFiltersAConnectorTable() throws SQLException {
        assumeTrue(pg, "PostgreSQL test database not running (.ci/databases.sh)");
        assertEquals(List.of("Alice", "Carol"), rows("optree(filter(submit(\"pg\", scan(" + CUSTOMERS + ", {c0, c1, c2})), "
                + "(r0.c2 = 'Paris'), {c1}), {\"name\"});", 1));
    }

    /** The given columns (0-based) of rows joined by '|'. */
    private static List<String> cols(List<String> rows, int... columns) {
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

    /** The first n columns of each row, joined by '|'; n = 0: label=value of the first column. */
    private static List<String> rows(String sql, int n) throws SQLException {
        List<String> rows = new ArrayList<String>();
        try (Statement s = con.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            int count = Math.min(n, rs.getMetaData().getColumnCount());
            while (rs.next()) {
                if (n == 0) {
                    rows.add(rs.getMetaData().getColumnLabel(1) + "=" + rs.getString(1));
                    continue;
                }
                StringBuilder row = new StringBuilder(String.valueOf(rs.getString(1)));
                for (int i = 2; i <= count; i++) {
                    row.append('|').append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
