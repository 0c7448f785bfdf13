/*
 * Tests how the EXECUTE command parser reads the command name, options, argument list and trailing
 * SQL, and that a syntax error points at the offending token.
 */
package com.torvevia.datafederator.server.engine.commands.parser;

import static org.junit.jupiter.api.Assertions.*;

import com.torvevia.datafederator.server.engine.commands.CommandArguments;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class CommandParserTest {

    @Test
    void parsesNameOptionsArgumentsAndSql() throws Exception {
        // The keyword matches in any case, () is an empty argument list, and the rest is SQL kept
        // with its newline.
        CommandArguments a = new CommandParser("execute explain -o -R () select *\n from t").parse();
        assertEquals("explain", a.getCommandName());
        assertTrue(a.hasOption("-o") && a.hasOption("-R"));
        assertFalse(a.hasArguments());
        assertEquals("select *\n from t", a.getSQL());

        // -? sets help, options may contain : and ., and '' in a quoted argument becomes one
        // quote; with no SQL, getSQL returns null.
        a = new CommandParser("EXECUTE unlock -level:root -st.card -? [2, 'a''b', x]").parse();
        assertTrue(a.isHelp() && a.hasOption("-level:root") && a.hasOption("-st.card"));
        assertEquals(Arrays.asList("2", "a'b", "x"), a.getArgumentList());
        assertNull(a.getSQL());
    }

    @Test
    void syntaxErrorNamesTheOffendingToken() {
        ParseException e = assertThrows(ParseException.class, () -> new CommandParser("EXECUTE explain (a b)").parse());
        // In JavaCC style, currentToken is the last token read and next is the one that failed: b
        // after a.
        assertEquals("b", e.currentToken.next.image);
    }
}
