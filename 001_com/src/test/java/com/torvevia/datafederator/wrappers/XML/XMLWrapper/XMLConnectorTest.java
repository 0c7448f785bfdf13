/*
 * Runs SQL through the embedded driver against XML connectors whose files come from a local HTTP
 * server. start binds that server to a free port and answers every /data/ request with one of
 * three bodies, chosen by how the request path ends. It then opens the connection and creates
 * three connectors whose configuration names that port. The static http and con are shared by the
 * tests and the create helpers, so both must be set before any create call. stop drops the
 * connectors before stopping the server.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.torvevia.datafederator.server.params.TestServerHome.execute;
import static com.torvevia.datafederator.server.params.TestServerHome.rows;

import com.sun.net.httpserver.HttpServer;
import com.torvevia.datafederator.server.params.TestServerHome;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** XML files served over HTTP by a local server, queried through the embedded driver. */
class XMLConnectorTest {

    /**
     * Two customers and three orders; customer 1 owns orders 10 and 12 and customer 2 owns order
     * 11, which gives the join result Alice|10, Alice|12, Bob|11.
     */
    private static final String SHOP = "<shop><customers><customer id=\"1\"><name>Alice</name><city>Paris</city></customer>"
            + "<customer id=\"2\"><name>Bob</name><city>Lyon</city></customer></customers>"
            + "<orders><order id=\"10\"><customer>1</customer><amount>5</amount></order>"
            + "<order id=\"11\"><customer>2</customer><amount>7</amount></order>"
            + "<order id=\"12\"><customer>1</customer><amount>9</amount></order></orders></shop>";

    /**
     * The b with id 7 sits under two nested a elements, so //a//b reaches it through either
     * ancestor. Item 1 holds item 2 before its own name, so the inner key element comes before the
     * outer row's value.
     */
    private static final String TREE = "<r><a><a><b id=\"7\"/></a></a><a><b id=\"8\"/></a>"
            + "<item id=\"1\"><item id=\"2\"><name>B</name></item><name>A</name></item></r>";

    private static HttpServer http;
    private static Connection con;

    @BeforeAll
    static void start(@TempDir File home) throws Exception {
        // Port 0 lets the system pick a free port; create reads it back with
        // getAddress().getPort(), so the server is created before any connector.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/data/", ex -> {
            String path = ex.getRequestURI().getPath();
            // A path ending in bad.xml gets a document whose order and orders elements are never
            // closed. One ending in tree.xml gets TREE, and anything else, including shop.xml,
            // gets SHOP.
            byte[] body = (path.endsWith("bad.xml") ? "<shop><orders><order id=\"1\"></shop>" : path.endsWith("tree.xml") ? TREE : SHOP)
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        // con must exist before the create calls below, which run CREATE CONNECTOR through it.
        con = TestServerHome.connectEmbeddedDriver(home);
        create("shop", "shop.xml");
        create("broken", "bad.xml");
        // The tree connector replaces the default tables with ITEMS on //item and BS on //a//b,
        // both keyed on an id attribute.
        create("tree", "tree.xml", "<TABLE NAME=\"ITEMS\" PATH=\"//item\">" + column("ID", "INTEGER", "true", "//item/@id")
                + column("NAME", "STRING", "false", "//item/name/text()") + "</TABLE><TABLE NAME=\"BS\" PATH=\"//a//b\">"
                + column("ID", "INTEGER", "true", "//a//b/@id") + "</TABLE>");
    }

    @AfterAll
    static void stop() throws Exception {
        // Names the same three connectors created in start.
        TestServerHome.disconnect(con, "shop", "broken", "tree");
        http.stop(0);
    }

    @Test
    void selectWithAFilterAndAJoinOfTwoTables() throws SQLException {
        assertEquals(List.of("2|Bob"), rows(con, "SELECT \"ID\", \"NAME\" FROM \"shop\".\"PUBLIC\".\"CUSTOMERS\" WHERE \"CITY\" = 'Lyon'", 2));
        // ORDER BY 1, 2 fixes the row order so the list comparison is deterministic; the last
        // argument of rows matches the number of selected columns.
        assertEquals(List.of("Alice|10", "Alice|12", "Bob|11"),
                rows(con, "SELECT c.\"NAME\", o.\"ID\" FROM \"shop\".\"PUBLIC\".\"CUSTOMERS\" c, \"shop\".\"PUBLIC\".\"ORDERS\" o"
                        + " WHERE o.\"CUSTOMER\" = c.\"ID\" ORDER BY 1, 2", 2));
    }

    /** A LIKE wildcard also matches a line break in the checked value. */
    @Test
    void notLikeWildcardMatchesALineBreak() throws SQLException {
        // The checked values are "Alice\nParis" and "Bob\nLyon". Bob is excluded only if % after
        // Bob also spans the line break, so Alice must be the sole row.
        assertEquals(List.of("Alice"), rows(con, "SELECT \"NAME\" FROM \"shop\".\"PUBLIC\".\"CUSTOMERS\""
                + " WHERE CONCAT(CONCAT(\"NAME\", CHAR(10)), \"CITY\") NOT LIKE 'Bob%' ORDER BY 1", 1));
    }

    /** CEILING of a decimal keeps all of its digits. */
    @Test
    void ceilingOfAWideDecimalKeepsItsDigits() throws SQLException {
        // For ID 1 the sum is 12345678901234567891.5, and its ceiling is 12345678901234567892.
        // That is beyond the long range, so the value only survives if it is kept as an exact
        // decimal.
        assertEquals(List.of("12345678901234567892"), rows(con, "SELECT CEILING(\"ID\" + 12345678901234567890.5)"
                + " FROM \"shop\".\"PUBLIC\".\"CUSTOMERS\" WHERE \"ID\" = 1", 1));
    }

    /** An element matched by a descendant path through two nested ancestors is one row. */
    @Test
    void descendantPathMatchesAnElementOnce() throws SQLException {
        // Expects 7 once, not twice, even though two a ancestors lead to it.
        assertEquals(List.of("7", "8"), rows(con, "SELECT \"ID\" FROM \"tree\".\"PUBLIC\".\"BS\" ORDER BY 1", 1));
    }

    /** A key element nested in another keeps the outer row's values that follow it. */
    @Test
    void nestedKeyElementLeavesTheOuterRowItsValues() throws SQLException {
        // Item 2 closes before the outer item's name, and the outer row must still receive A.
        assertEquals(List.of("1|A", "2|B"), rows(con, "SELECT \"ID\", \"NAME\" FROM \"tree\".\"PUBLIC\".\"ITEMS\" ORDER BY 1", 2));
    }

    @Test
    void malformedFileReportsTheWrapperError() {
        // The broken connector uses the default ORDERS table, whose path meets the unclosed
        // elements of bad.xml. The wrapper's error text must reach the SQLException message.
        SQLException e = assertThrows(SQLException.class, () -> rows(con, "SELECT \"ID\" FROM \"broken\".\"PUBLIC\".\"ORDERS\"", 1));
        assertTrue(e.getMessage().contains("Invalid XML data"), e.getMessage());
    }

    /** getTables sends a null schema pattern and type list as CAST(null as VARCHAR): they do not filter. */
    @Test
    void getTablesWithNullArgumentsListsTheTables() throws SQLException {
        List<String> tables = new ArrayList<String>();
        // The catalog is the connector name; the null schema and the null type list must not
        // narrow the listing, so both tables come back in name order.
        for (ResultSet rs = con.getMetaData().getTables("shop", null, "%", null); rs.next();) {
            tables.add(rs.getString("TABLE_NAME"));
        }
        assertEquals(List.of("CUSTOMERS", "ORDERS"), tables);
    }

    /**
     * Default table set shared by the shop and broken connectors: CUSTOMERS and ORDERS with
     * absolute paths under /shop. Each has an id attribute as its primary key.
     */
    private static void create(String name, String file) throws SQLException {
        create(name, file, "<TABLE NAME=\"CUSTOMERS\" PATH=\"/shop/customers/customer\">"
                + column("ID", "INTEGER", "true", "/shop/customers/customer/@id")
                + column("NAME", "STRING", "false", "/shop/customers/customer/name/text()")
                + column("CITY", "STRING", "false", "/shop/customers/customer/city") + "</TABLE>"
                + "<TABLE NAME=\"ORDERS\" PATH=\"/shop/orders/order\">"
                + column("ID", "INTEGER", "true", "/shop/orders/order/@id")
                + column("CUSTOMER", "INTEGER", "false", "/shop/orders/order/customer/text()")
                + column("AMOUNT", "INTEGER", "false", "/shop/orders/order/amount/text()") + "</TABLE>");
    }

    /**
     * The whole wrapper XML sits inside a single-quoted SQL literal, so table definitions must use
     * double quotes only. PATHNAME /data together with PATTERN selects the file served by the
     * /data/ context.
     */
    private static void create(String name, String file, String tables) throws SQLException {
        execute(con, "CREATE CONNECTOR \"" + name + "\" CONFIGURATION = '<Wrapper WrapperClass=\"" + XMLWrapperFactory.class.getName()
                + "\"><Parameters><CONFIG><CONNECTION PROTOCOL=\"http\" HOST=\"127.0.0.1\" PORT=\"" + http.getAddress().getPort()
                + "\"/><DATA PATHNAME=\"/data\" PATTERN=\"" + file + "\"/></CONFIG><METADATA><TABLES>" + tables
                + "</TABLES></METADATA></Parameters></Wrapper>'");
    }

    /**
     * Every column gets SIZE 20, is nullable and has no foreign key; pk is passed as the text true
     * or false.
     */
    private static String column(String name, String type, String pk, String path) {
        return "<COLUMN NAME=\"" + name + "\" TYPE=\"" + type + "\" SIZE=\"20\" ISNULLABLE=\"true\" PRIMARYKEY=\"" + pk
                + "\" FOREIGNKEY=\"false\" PATH=\"" + path + "\"/>";
    }
}
