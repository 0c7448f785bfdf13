/*
 * Shared dialect instance with no overrides of DefaultSQLDialect, reached through getInstance; the
 * protected constructor allows subclasses.
 */
package com.torvevia.datafederator.wrappers.Common.dialect;

import com.torvevia.datafederator.spi.wrapper.SQLDialect;

public class SQL99Dialect extends DefaultSQLDialect
{
    private static SQL99Dialect instance = new SQL99Dialect();

    public static SQLDialect getInstance()
    {
        return instance;
    }

    protected SQL99Dialect()
    {
    }
}
