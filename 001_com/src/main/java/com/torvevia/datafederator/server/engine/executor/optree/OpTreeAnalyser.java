/*
 * Parses operator-tree query text into an OpTreeQuery by running OpTreeParser over a StringReader
 * bound to the stored query context.
 */
package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.OpTreeQuery;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.io.Reader;
import java.io.StringReader;

public class OpTreeAnalyser
{
    private ServerQueryContext queryContext;

    public OpTreeAnalyser( ServerQueryContext queryContext )
    {
        this.queryContext = queryContext;
    }

    public OpTreeQuery analyse( String sql ) throws LeSelectException
    {
        Reader rd = new StringReader( sql );
        OpTreeParser parser = new OpTreeParser( queryContext, rd );
        try
        {
            return parser.start();
        }
        catch (ParseException e)
        {
            // A ParseException is rethrown as OpTreeParseException with the full query text and
            // the parser's message; the original exception is not attached as a cause.
            throw new OpTreeParseException( "Error parsing query: " + sql + ": " + e.getMessage() );
        }
    }

}
