/*
 * LeSelectException subtype raised for invalid operator trees, such as an out-of-range projected
 * column.
 */
package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

public class OpTreeException extends LeSelectException
{
    public OpTreeException( String message )
    {
        super( message );
    }
}
