/*
 * Parses request texts with RequestParser and checks what each request carries: its name, its
 * options and their typed values, and the query text after them. It also checks the name lists of
 * statistics contexts. Statements are classed as SQL, CALL, EXECUTE, OPTREE or DDL, and keep their
 * whole text as the query. A syntax error reports the token after the last one consumed.
 */
package com.torvevia.datafederator.server.engine.request.parser;

import static org.junit.jupiter.api.Assertions.*;

import com.torvevia.datafederator.server.engine.request.Option;
import com.torvevia.datafederator.server.engine.request.Request;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class RequestParserTest {

    private static Request parse(String text) throws ParseException {
        // One parser per text; parse reads the whole request.
        return new RequestParser(text).parse();
    }

    @Test
    void namedCommandWithOptionsAndForClause() throws Exception {
        // The query is the text after FOR with its newline kept, while getRequest returns the
        // whole input.
        String text = "explain plan with trace for select *\n from t";
        Request r = parse(text);
        assertEquals("explain plan", r.getName());
        assertTrue(r.hasOption("TRACE"));
        assertEquals("select *\n from t", r.getQuery());
        assertEquals(text, r.getRequest());

        // A quoted value undoubles '' into one quote, a whole number reads as a Long, and a comma
        // list gives a list of values. An option without = has type VOID, and without FOR there is
        // no query.
        r = parse("INVALIDATE CACHE WITH eventType='a''b' connectorId=5 v=1.5,2.5 flag");
        assertEquals("a'b", r.getOption("eventType").getString());
        assertEquals(Long.valueOf(5), r.getOption("connectorId").getLong());
        assertEquals(Arrays.asList(1.5, 2.5), r.getOption("v").getValues());
        assertEquals(Option.Type.VOID, r.getOption("flag").getType());
        assertNull(r.getQuery());
    }

    @Test
    void statementsKeepTheirWholeText() throws Exception {
        // Each pair is an input and its expected name; the input comes back unchanged as the
        // query, including the double space in "alter  session".
        for (String[] c : new String[][] { { "select 1 from t", "SQL" }, { "WITH v AS (select 1 from t) select * from v", "SQL" },
                { "CALL getSchemas()", "CALL" }, { "execute explain -o () select 1 from t", "EXECUTE" },
                { "OPTREE optree(scan(\"a\"), {c0});", "OPTREE" }, { "alter  session set locale = 'fr'", "DDL" },
                { "CREATE TEMPORARY CONNECTOR \"x\" CONFIGURATION = 'y'", "DDL" }, { "drop connector if exists a", "DDL" } }) {
            Request r = parse(c[0]);
            assertEquals(c[1], r.getName(), c[0]);
            assertEquals(c[0], r.getQuery());
        }
        // For REFRESH CARDINALITY the query is the text after FOR. DROP STATISTICS trims the
        // spaces around its argument, and HELP gives its topic as the query, or null when there is
        // none.
        Request r = parse("REFRESH CARDINALITY FOR table a.b.c");
        assertEquals("REFRESH CARDINALITY", r.getName());
        assertEquals("table a.b.c", r.getQuery());
        assertEquals("pg", parse("DROP STATISTICS  pg ").getQuery());
        assertEquals("explain plan", parse("HELP explain plan").getQuery());
        assertNull(parse("help").getQuery());
    }

    @Test
    void statisticsContextLists() throws Exception {
        // The name parts are catalog, schema, table and column, and a table entry leaves the
        // column null. The quoted "s.x" stays one part with its dot, and values come back as
        // strings.
        List<NameValuePair> l = new RequestParser("table c.\"s.x\".t = 10, column c.s.t.col = ALWAYS").getNameValuePairList();
        assertArrayEquals(new String[] { "c", "s.x", "t", null }, l.get(0).getName());
        assertEquals("10", l.get(0).getValue());
        assertArrayEquals(new String[] { "c", "s", "t", "col" }, l.get(1).getName());
        assertEquals("ALWAYS", l.get(1).getValue());
        // getNameList keeps parts beyond four, so c.s.t.a.b gives five, with no value.
        l = new RequestParser("column c.s.t.a.b").getNameList();
        assertArrayEquals(new String[] { "c", "s", "t", "a", "b" }, l.get(0).getName());
        assertNull(l.get(0).getValue());
        // Splits on spaces and tabs alike, drops the ends, and keeps "=" inside a word.
        assertEquals(Arrays.asList("a", "b=c"), new RequestParser(" a\tb=c ").parseWhiteSpaceSeparatedList());
    }

    @Test
    void syntaxErrorNamesTheOffendingToken() {
        // WITH must be followed by an option, so FOR is the unexpected token.
        ParseException e = assertThrows(ParseException.class, () -> parse("EXPLAIN PLAN WITH FOR x"));
        assertEquals(RequestParserConstants.FOR, e.currentToken.next.kind);
        assertEquals("FOR", e.currentToken.next.image);
        // A table name needs more parts than c.s, so the input ends where one is expected and the
        // next token is EOF.
        e = assertThrows(ParseException.class, () -> new RequestParser("table c.s").getNameList());
        assertEquals(RequestParserConstants.EOF, e.currentToken.next.kind);
    }
}
