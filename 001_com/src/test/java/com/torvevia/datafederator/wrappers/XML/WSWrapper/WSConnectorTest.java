/*
 * Starts an in-process HTTP server acting as a SOAP quote service and creates a web service
 * connector pointing at it. It checks both the rows mapped from the response and the request the
 * connector sent, and a second test runs a hand-written plan over three tables. The handler
 * records every request in the shared requests list and answers with two quote elements whose
 * prices derive from the received symbol, so the expected rows prove the bound value reached the
 * service.
 */
package com.torvevia.datafederator.wrappers.XML.WSWrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.torvevia.datafederator.server.params.TestServerHome.execute;
import static com.torvevia.datafederator.server.params.TestServerHome.rows;

import com.sun.net.httpserver.HttpServer;
import com.torvevia.datafederator.server.params.TestServerHome;
import com.torvevia.datafederator.wrappers.XML.WSWrapper.Impl.WSWrapperFactory;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A web service connector calling a SOAP service on 127.0.0.1 with the value of its bound input column. */
class WSConnectorTest {

    private static HttpServer soap;
    private static Connection con;
    /**
     * Filled by the server's handler and read by the first test, which looks only at the last
     * entry.
     */
    private static final List<String> requests = new ArrayList<String>();

    @BeforeAll
    static void start(@TempDir File home) throws Exception {
        // Port 0 picks a free loopback port; the connector configuration reads it back through
        // getAddress.
        soap = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        soap.createContext("/svc/quotes", ex -> {
            String request = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(ex.getRequestHeaders().getFirst("SOAPAction") + " " + request);
            Matcher m = Pattern.compile("<symbol[^>]*>([^<]*)</symbol>").matcher(request);
            // The symbol is the text of the first symbol element in the body; ? stands in when the
            // request has none.
            String symbol = m.find() ? m.group(1) : "?";
            // Prices are the symbol length followed by 1 and 2: SAPX has 4 characters, giving 41
            // in EUR and 42 in USD.
            byte[] body = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><q:getQuoteResponse xmlns:q=\"urn:quotes\">"
                    + "<quote><price>" + symbol.length() + "1</price><currency>EUR</currency></quote>"
                    + "<quote><price>" + symbol.length() + "2</price><currency>USD</currency></quote>"
                    + "</q:getQuoteResponse></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent as the content length before the body is written.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        soap.start();
        con = TestServerHome.connectEmbeddedDriver(home);
        // The paths name elements without the s: and q: prefixes the response uses; the expected
        // rows show they still match.
        String q = "/Envelope/Body/getQuoteResponse/quote";
        // SYMBOL is BOUND with XMLNAME symbol: its WHERE value is sent as the request's symbol
        // element and repeated in each row, while PRICE and CURRENCY are read from each quote.
        execute(con, "CREATE CONNECTOR \"ws\" CONFIGURATION = '<Wrapper WrapperClass=\"" + WSWrapperFactory.class.getName()
                + "\"><Parameters><CONFIG><SERVICE><CONNECTION PROTOCOL=\"http\" HOST=\"127.0.0.1\" PORT=\""
                + soap.getAddress().getPort() + "\"/><DATA PATHNAME=\"/svc\" PATTERN=\"quotes\"/></SERVICE></CONFIG>"
                + "<METADATA><TABLES><TABLE NAME=\"QUOTE\" PATH=\"" + q + "\" operation=\"getQuote\" namespaceURI=\"urn:quotes\""
                + " soapaction=\"urn:quotes#getQuote\" BINDINGSTYLE=\"rpc\" BINDINGUSE=\"literal\">"
                + "<COLUMN NAME=\"SYMBOL\" TYPE=\"STRING\" SIZE=\"10\" ISNULLABLE=\"false\" PRIMARYKEY=\"false\" FOREIGNKEY=\"false\""
                + " BOUND=\"true\" XMLNAME=\"symbol\" XMLTYPE=\"string\" PATH=\"/symbol\"/>"
                + "<COLUMN NAME=\"PRICE\" TYPE=\"INTEGER\" SIZE=\"10\" ISNULLABLE=\"true\" PRIMARYKEY=\"false\" FOREIGNKEY=\"false\""
                + " PATH=\"" + q + "/price/text()\"/>"
                + "<COLUMN NAME=\"CURRENCY\" TYPE=\"STRING\" SIZE=\"3\" ISNULLABLE=\"true\" PRIMARYKEY=\"false\" FOREIGNKEY=\"false\""
                + " PATH=\"" + q + "/currency/text()\"/>"
                + "</TABLE></TABLES></METADATA></Parameters></Wrapper>'");
    }

    @AfterAll
    static void stop() throws Exception {
        TestServerHome.disconnect(con, "ws");
        soap.stop(0);
    }

    @Test
    void callsTheServiceWithTheBoundColumnAndReturnsTheResponseRows() throws Exception {
        assertEquals(List.of("SAPX|41|EUR", "SAPX|42|USD"), rows(con, "SELECT \"SYMBOL\", \"PRICE\", \"CURRENCY\""
                + " FROM \"ws\".\"PUBLIC\".\"QUOTE\" WHERE \"SYMBOL\" = 'SAPX' ORDER BY 2", 3));
        // Each entry is the SOAPAction header, quoted as the assertion shows, then a space and the
        // body.
        String request = requests.get(requests.size() - 1);
        assertTrue(request.startsWith("\"urn:quotes#getQuote\" ") && request.contains(":getQuote") && request.contains(">SAPX</symbol>"),
                request);
    }

    /** A left outer join plan whose outer table is followed by two tables without a primary key is generated and opened. */
    @Test
    void leftOuterJoinPlanOverThreeTablesRuns() throws Exception {
        String q = "/Envelope/Body/getQuoteResponse/quote";
        String tables = "";
        // Builds three identical tables A, B and C, each with only a PRICE column, no key and no
        // bound input.
        for (String t : new String[] {"A", "B", "C"}) {
            tables += "<TABLE NAME=\"" + t + "\" PATH=\"" + q + "\" operation=\"getQuote\" namespaceURI=\"urn:quotes\" BINDINGSTYLE=\"rpc\""
                    + " BINDINGUSE=\"literal\"><COLUMN NAME=\"PRICE\" TYPE=\"INTEGER\" SIZE=\"10\" ISNULLABLE=\"true\" PRIMARYKEY=\"false\""
                    + " FOREIGNKEY=\"false\" PATH=\"" + q + "/price/text()\"/></TABLE>";
        }
        execute(con, "CREATE CONNECTOR \"ws3\" CONFIGURATION = '<Wrapper WrapperClass=\"" + WSWrapperFactory.class.getName()
                + "\"><Parameters><CONFIG><SERVICE><CONNECTION PROTOCOL=\"http\" HOST=\"127.0.0.1\" PORT=\""
                + soap.getAddress().getPort() + "\"/><DATA PATHNAME=\"/svc\" PATTERN=\"quotes\"/></SERVICE></CONFIG>"
                + "<METADATA><TABLES>" + tables + "</TABLES></METADATA></Parameters></Wrapper>'");
        try {
            // Projects A.PRICE and C.PRICE over a sloj element whose children are the scan of A
            // and an sjoin of B and C; it holds no single quote because it sits inside a SQL
            // literal.
            String plan = "<plan><project><columns><column name=\"A.PRICE\" table=\"A\"/><column name=\"C.PRICE\" table=\"C\"/></columns>"
                    + "<sloj><scan table=\"A\"/><sjoin><scan table=\"B\"/><scan table=\"C\"/></sjoin></sloj></project></plan>";
            String result = rows(con, "CALL executeConnectorCommand('ws3', 'executeplanquery " + plan + "')", 1).get(0);
            // Only the opening result tag is checked, so the test shows the plan ran, not which
            // rows it gave.
            assertTrue(result.startsWith("<result>"), result);
        } finally {
            // Runs even when the call or assertion fails; IF EXISTS keeps the drop from failing
            // when the connector is already gone.
            execute(con, "DROP CONNECTOR IF EXISTS \"ws3\"");
        }
    }
}
