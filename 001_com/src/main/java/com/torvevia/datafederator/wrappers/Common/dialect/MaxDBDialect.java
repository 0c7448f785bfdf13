/*
 * Shared dialect instance that keeps DefaultSQLDialect behaviour except for update fragments,
 * which are MaxDBUpdateFragment objects that always pass the temporary flag as false.
 */
package com.torvevia.datafederator.wrappers.Common.dialect;

import com.torvevia.datafederator.spi.wrapper.SQLDialect;
import com.torvevia.datafederator.spi.wrapper.UpdateFragment;

public class MaxDBDialect extends DefaultSQLDialect
{
    private static MaxDBDialect instance = new MaxDBDialect();

    public static SQLDialect getInstance()
    {
        return instance;
    }

    @Override
    public UpdateFragment createUpdateFragment()
    {
        return new MaxDBUpdateFragment();
    }

    protected MaxDBDialect()
    {
    }
}
