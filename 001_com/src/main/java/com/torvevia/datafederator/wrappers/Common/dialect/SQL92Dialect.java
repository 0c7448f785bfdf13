/*
 * Shared dialect instance with DefaultSQLDialect behaviour unchanged; the protected constructor
 * allows subclasses.
 */
package com.torvevia.datafederator.wrappers.Common.dialect;

import com.torvevia.datafederator.spi.wrapper.SQLDialect;

public class SQL92Dialect extends DefaultSQLDialect
{
    private static SQL92Dialect instance = new SQL92Dialect();

    public static SQLDialect getInstance()
    {
        return instance;
    }

    protected SQL92Dialect()
    {
    }
}
