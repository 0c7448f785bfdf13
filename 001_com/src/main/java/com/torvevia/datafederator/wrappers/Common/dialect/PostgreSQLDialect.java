/*
 * Shared dialect instance that overrides two fragment factories of DefaultSQLDialect. Ordering
 * uses OrderByWithNullsFragment for explicit null placement, and updates use
 * PostgreSQLUpdateFragment to handle temporary tables.
 */
package com.torvevia.datafederator.wrappers.Common.dialect;

import com.torvevia.datafederator.spi.wrapper.OrderByFragment;
import com.torvevia.datafederator.spi.wrapper.SQLDialect;
import com.torvevia.datafederator.spi.wrapper.UpdateFragment;

/**
 * <p>
 * SQL dialect for PostgreSQL.
 * </p>
 */
public class PostgreSQLDialect extends DefaultSQLDialect
{
    private static PostgreSQLDialect instance = new PostgreSQLDialect();

    public static SQLDialect getInstance()
    {
        return instance;
    }

    /**
     * @see DefaultSQLDialect#createOrderByFragment()
     */
    @Override
    public OrderByFragment createOrderByFragment()
    {
        return new OrderByWithNullsFragment();
    }

    /**
     * @see DefaultSQLDialect#createUpdateFragment()
     */
    @Override
    public UpdateFragment createUpdateFragment()
    {
        // A new fragment is made on each call, because PostgreSQLUpdateFragment keeps
        // per-statement state and caches its SQL.
        return new PostgreSQLUpdateFragment();
    }
}
