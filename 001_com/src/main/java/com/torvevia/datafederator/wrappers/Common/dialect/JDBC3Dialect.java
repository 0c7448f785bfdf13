/*
 * Supplies one shared dialect instance that changes only how joins are built: every join type gets
 * a JDBC3JoinFragment, which writes outer joins in escape syntax.
 */
package com.torvevia.datafederator.wrappers.Common.dialect;

import com.torvevia.datafederator.spi.wrapper.JoinFragment;
import com.torvevia.datafederator.spi.wrapper.SQLDialect;

/**
 * <p>
 * Default SQL dialect implementation for JDBC 3.0.
 * </p>
 */

public class JDBC3Dialect extends DefaultSQLDialect
{
    private static JDBC3Dialect instance = new JDBC3Dialect();

    public static SQLDialect getInstance()
    {
        return instance;
    }

    /**
     * The equi-join flag is not passed on, so the fragment's output depends only on joinType.
     */
    @Override
    public JoinFragment createJoinFragment(int joinType, boolean isEquiJoin)
    {
        return new JDBC3JoinFragment(joinType);
    }

    // Not to be sub-classed.
    private JDBC3Dialect()
    {
    }
}
