/*
 * LeSelectException subtype carrying the message of a failed operator-tree parse.
 */
package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

public class OpTreeParseException extends LeSelectException
{
    public OpTreeParseException( String message )
    {
        super( message );
    }
}
