/*
 * Parses operator-tree text with OpTreeParser, prints the resulting OpTreeQuery, and checks that
 * parsing that print again gives the same text. It also checks the column count of the result
 * type, and which token a syntax error reports. Every parse runs against two dynamic proxies: the
 * query context answers getConnectionContext with the connection proxy, and all other calls on
 * either proxy return null.
 */
package com.torvevia.datafederator.server.engine.executor.optree;

import static org.junit.jupiter.api.Assertions.*;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.engine.OpTreeQuery;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import org.junit.jupiter.api.Test;

class OpTreeParserTest {

    private static OpTreeQuery parse(String text) throws Exception {
        // A call to a method with a primitive return type on either proxy would throw, because the
        // handler returns null.
        final ConnectionContext conn = (ConnectionContext) Proxy.newProxyInstance(OpTreeParserTest.class.getClassLoader(),
                new Class<?>[] { ConnectionContext.class }, (p, m, a) -> null);
        ServerQueryContext ctx = (ServerQueryContext) Proxy.newProxyInstance(OpTreeParserTest.class.getClassLoader(),
                new Class<?>[] { ServerQueryContext.class },
                (p, m, a) -> m.getName().equals("getConnectionContext") ? conn : null);
        return new OpTreeParser(ctx, new StringReader(text)).start();
    }

    @Test
    void parsesWhatThePlanPrints() throws Exception {
        OpTreeQuery q = parse("optree(orderby(union_all(filter(evaluate(1, 2.5, 'a''b', NULL:INTEGER), "
                + "(((r0.c0 + 2) >= r0.c1) and (r0.c3 is null)), {c0, c1, c2}), evaluate(-3, 1.5, 'c')), c0 DESC), {\"x\", \"y\", \"z\"});");
        String printed = q.toString();
        // The doubled quote inside 'a''b' is printed doubled again, so the string survives the
        // round trip.
        assertTrue(printed.contains("union_all(") && printed.contains("c0 DESC") && printed.contains("'a''b'"), printed);
        // The printer pads "is null" inside its parentheses, so the expected text reads "( r0.c3
        // is null )" while the input had "(r0.c3 is null)".
        assertTrue(printed.contains("(((r0.c0 + 2) >= r0.c1) and ( r0.c3 is null ))"), printed);
        // The printed form is accepted by the parser and prints to the identical text.
        assertEquals(printed, parse(printed).toString());
        // The trailing list of three quoted names gives the three result columns.
        assertEquals(3, q.getResultType().getColumnCount());
    }

    @Test
    void parsesThePartialSemiJoinAndANativeExpression() throws Exception {
        OpTreeQuery q = parse("optree(PartialSemiJoin(evaluate(1, 'a', nativeExpression(INTEGER, 'abs(?)', 2)), "
                + "{(evaluate(1), {r0.c0 = r1.c0}), (evaluate('x', 2), {r0.c1 = r1.c0 AND r0.c0 = r1.c1})}, {P, T}, 5, 100, {c1, c2}), {\"a\", \"b\"});");
        String printed = q.toString();
        assertTrue(printed.contains("nativeExpression(INTEGER, 'abs(?)', 2)") && printed.contains("{r0.c1 = r1.c0 AND r0.c0 = r1.c1})"), printed);
        // The printer breaks the line before the final column list, hence the newline after
        // "100,".
        assertTrue(printed.contains(", {P, T}, 5, 100,\n{c1, c2})"), printed);
        assertEquals(printed, parse(printed).toString());
        assertEquals(2, q.getResultType().getColumnCount());
    }

    @Test
    void syntaxErrorNamesTheOffendingToken() {
        // The comma between evaluate(1) and {c0} is missing; currentToken is the last token
        // consumed, so its next is the unexpected "{".
        ParseException e = assertThrows(ParseException.class, () -> parse("optree(project(evaluate(1) {c0}), {\"x\"});"));
        assertEquals("{", e.currentToken.next.image);
    }
}
