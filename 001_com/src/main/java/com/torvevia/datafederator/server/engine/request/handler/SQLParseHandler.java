/*
 * Parses the request's query without running it and returns a one-row, one-column VARCHAR result
 * named "Result". With the output_parsed_sql option, the cell holds the parsed query rendered back
 * to SQL by toSQLString; otherwise it holds "Successful.". Parse failures are not caught here.
 */
package com.torvevia.datafederator.server.engine.request.handler;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.engine.QueryAnalyser;
import com.torvevia.datafederator.server.engine.analyser.ParsedQuery;
import com.torvevia.datafederator.server.engine.analyser.QueryAnalyserImpl;
import com.torvevia.datafederator.server.legacycore.BasicResultSet;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

/**
 * Handler for query parsing
 * 
 */

public class SQLParseHandler extends AbstractDefaultHandler
{
    /**
     * Output parsed sql flag for "parse" command
     */
    private static final String OUTPUT_PARSED_SQL = "output_parsed_sql";

    @Override
    protected LSResultSet executeInternal() throws LeSelectException
    {
        if (TraceLog.S.wouldTrace())
        {
            TraceLog.S("Parsing query: " + getRequest().getRequest());
        }
        QueryAnalyser queryAnalyser = new QueryAnalyserImpl();
        // Only the query part of the request is parsed, while the trace above logs the full
        // request text.
        ParsedQuery parsedQuery = queryAnalyser.parse(getRequest().getQuery());
        StringBuffer sb = new StringBuffer();
        if (getRequest().hasOption(OUTPUT_PARSED_SQL))
            sb.append(parsedQuery.toSQLString());
        else
            // only report success
            sb.append("Successful.");
        // The reply is always exactly one cell, so a caller reads a single VARCHAR value whichever
        // option was given.
        return new BasicResultSet(getQueryContext(), new String[] { "Result" }, new int[] { java.sql.Types.VARCHAR }, new String[][] { { sb.toString() } });
    }
}
