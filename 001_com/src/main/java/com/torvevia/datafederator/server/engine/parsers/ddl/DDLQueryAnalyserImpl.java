/*
 * Turns a DDL query string into a parsed DDLQuery. The string is wrapped in a StringReader and
 * handed, with the connection context, to a DDLParser, and whatever the parser's start method
 * returns goes straight back to the caller. A TokenMgrError or a ParseException is first written
 * to the admin log and then rethrown as a DDLParseException that carries the query text and the
 * parser's message.
 */
package com.torvevia.datafederator.server.engine.parsers.ddl;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.engine.DDLQuery;
import com.torvevia.datafederator.server.engine.DDLQueryAnalyser;
import com.torvevia.datafederator.server.engine.parsers.ddl.parser.DDLParser;
import com.torvevia.datafederator.server.engine.parsers.ddl.parser.ParseException;
import com.torvevia.datafederator.server.engine.parsers.ddl.parser.TokenMgrError;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.AdminLog;

import java.io.Reader;
import java.io.StringReader;

/**
 * Implementation of a DDL query Analyser. This class acts only as a useful proxy
 * for the parser itself, and does nothing of especial interest.
 */
public class DDLQueryAnalyserImpl implements DDLQueryAnalyser {

    /**
     * {@inheritDoc DDLQueryAnalyser#analyse(String, ConnectionContext)}
     */
    public DDLQuery analyse(final String query, final ConnectionContext ctx)
            throws LeSelectException {
        // The query is read from memory; a null query fails here, because StringReader rejects
        // null with a NullPointerException.
        Reader rd = new StringReader(query);
        // The parser gets the connection context along with the reader.
        DDLParser parser = new DDLParser(rd, ctx);

        try {
            return parser.start();
        } catch (TokenMgrError e) {
            AdminLog
                    .Error(
                            e,
                            "A syntax error has been detected in the DDL query. "
                                    + "Please correct the query or contact the support.");
            // Both catch blocks build the same DDLParseException type, so callers see one kind of
            // error whichever parser error occurred. Only the original message text is kept, not
            // the error object.
            throw DDLQueryPkgExceptionHelper.queryParsingError(query, e
                    .getMessage());
        } catch (ParseException e) {
            AdminLog
                    .Error(
                            e,
                            "A syntax error has been detected in the DDL query. "
                                    + "Please correct the query or contact the support.");
            throw DDLQueryPkgExceptionHelper.queryParsingError(query, e
                    .getMessage());
        }
    }
}
