/*
 * Parses DDL text with DDLParser and checks the node each statement builds: its operation, its
 * secured query text, the fields of an ALTER SESSION node, and the token a syntax error reports.
 * Keywords match in any case, and a doubled quote inside a quoted name or string reads as one. The
 * secured text hides the configuration as ***. The connection context is a proxy whose every call
 * returns null.
 */
package com.torvevia.datafederator.server.engine.parsers.ddl.parser;

import static org.junit.jupiter.api.Assertions.*;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.engine.parsers.ddl.AlterSessionNode;
import com.torvevia.datafederator.server.engine.parsers.ddl.ConnectorNode;
import com.torvevia.datafederator.server.engine.parsers.ddl.DDLNode;
import com.torvevia.datafederator.server.engine.parsers.ddl.DDLOperation;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import org.junit.jupiter.api.Test;

class DDLParserTest {

    /**
     * Shared by all tests; any call the parser makes on it returns null.
     */
    private static final ConnectionContext conn = (ConnectionContext) Proxy.newProxyInstance(
            DDLParserTest.class.getClassLoader(), new Class<?>[] { ConnectionContext.class }, (p, m, a) -> null);

    private static DDLNode parse(String ddl) throws Exception {
        // start returns the parse result, and getDDLNode gives the node of the one statement.
        return new DDLParser(new StringReader(ddl), conn).start().getDDLNode();
    }

    @Test
    void connectorStatementsBuildTheirNodes() throws Exception {
        ConnectorNode create = (ConnectorNode) parse("CREATE TEMPORARY CONNECTOR \"p\"\"g\" CONFIGURATION = '<Wrapper a=''1''/>'"
                + " option user='u', OPTION pwd='x'");
        assertEquals(DDLOperation.CREATE, create.getOperation());
        // The secured text puts keywords in upper case, writes TEMPORARY after CONNECTOR,
        // undoubles the quote in "p""g", replaces the configuration with ***, and keeps each
        // option value.
        assertEquals("CREATE CONNECTOR TEMPORARY p\"g CONFIGURATION = *** OPTION USER = 'u', OPTION PWD = 'x'",
                create.getSecuredQuery());
        // Lower-case input gives the same upper-case form, and the configuration is hidden on
        // ALTER too.
        assertEquals("ALTER CONNECTOR pg SET CONFIGURATION = ***",
                parse("alter connector pg set configuration = 'x'").getSecuredQuery());
        assertEquals(DDLOperation.ALTER_PROPERTIES,
                ((ConnectorNode) parse("ALTER CONNECTOR pg SET PROPERTIES a = 'x', b = 3")).getOperation());
        assertEquals(DDLOperation.RESET, ((ConnectorNode) parse("ALTER CONNECTOR pg RESET PROPERTIES")).getOperation());
        assertEquals(DDLOperation.RENAME, ((ConnectorNode) parse("ALTER CONNECTOR \"a\" RENAME TO \"b\"")).getOperation());
        // Both spellings of a rename, ALTER ... RENAME TO and RENAME ... TO, give the RENAME
        // operation.
        assertEquals(DDLOperation.RENAME, ((ConnectorNode) parse("RENAME CONNECTOR a TO b")).getOperation());
        assertEquals(DDLOperation.REFRESH, ((ConnectorNode) parse("REFRESH CONNECTOR a")).getOperation());
        assertEquals(DDLOperation.DROP, ((ConnectorNode) parse("DROP CONNECTOR IF EXISTS \"pg\" CASCADE")).getOperation());
    }

    @Test
    void alterSessionSetCarriesNameAndValue() throws Exception {
        DDLNode node = parse("ALTER SESSION SET CATALOG = \"p\"\"g\"");
        // paramName and value are read by reflection. "p""g" comes back as p"g, and a lower-case
        // parameter name comes back upper case: locale becomes LOCALE.
        assertEquals("CATALOG p\"g", field(node, "paramName") + " " + field(node, "value"));
        node = parse("alter session set locale = 'fr'");
        assertEquals("LOCALE fr", field(node, "paramName") + " " + field(node, "value"));
        assertTrue(parse("ALTER SESSION RESET ALL") instanceof AlterSessionNode);
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses, and throws
     * NoSuchFieldException when the name is absent.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    void syntaxErrorNamesTheOffendingToken() {
        // The "=" after CONFIGURATION is missing, so the token after the last one consumed is the
        // literal 'x', of kind QUOTED_STRING_LITERAL.
        ParseException e = assertThrows(ParseException.class, () -> parse("CREATE CONNECTOR pg CONFIGURATION 'x'"));
        assertEquals("'x'", e.currentToken.next.image);
        assertEquals(DDLParserConstants.QUOTED_STRING_LITERAL, e.currentToken.next.kind);
    }
}
