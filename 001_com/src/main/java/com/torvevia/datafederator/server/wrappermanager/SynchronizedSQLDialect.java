/*
 * Wraps an SQLDialect so each call runs while holding a shared monitor. The join, order-by, select
 * and sub-query fragments it creates come back wrapped in synchronized counterparts that get the
 * same monitor. Threads sharing that monitor therefore cannot overlap their use of the dialect or
 * of those fragments. Java monitors are reentrant, so a thread already inside one of these
 * wrappers can call another without blocking itself.
 */
package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.spi.wrapper.JoinFragment;
import com.torvevia.datafederator.spi.wrapper.OrderByFragment;
import com.torvevia.datafederator.spi.wrapper.SQLDialect;
import com.torvevia.datafederator.spi.wrapper.SelectFragment;
import com.torvevia.datafederator.spi.wrapper.SubQueryFragment;
import com.torvevia.datafederator.spi.wrapper.UpdateFragment;

import java.util.Locale;

public class SynchronizedSQLDialect
    implements SQLDialect
{

    /**
     * Neither argument is checked. A null monitor makes the first synchronized block throw
     * NullPointerException.
     */
    public SynchronizedSQLDialect(SQLDialect sqlDialect, Object monitor)
    {
        super();
        this.sqlDialect = sqlDialect;
        this.monitor = monitor;
    }

    public JoinFragment createJoinFragment(int joinType, boolean useSQL92Form)
    {
        synchronized (monitor)
        {
            // The delegate call and the wrapping both happen inside the lock, so the fragment
            // reaches the caller already bound to the shared monitor.
            return new SynchronizedJoinFragment(sqlDialect.createJoinFragment(joinType, useSQL92Form), monitor);
        }
    }

    public OrderByFragment createOrderByFragment()
    {
        synchronized (monitor)
        {
            return new SynchronizedOrderByFragment(sqlDialect.createOrderByFragment(), monitor);
        }
    }

    public SelectFragment createSelectFragment()
    {
        synchronized (monitor)
        {
            return new SynchronizedSelectFragment(sqlDialect.createSelectFragment(), monitor);
        }
    }

    public SubQueryFragment createSubQueryFragment()
    {
        synchronized (monitor)
        {
            return new SynchronizedSubQueryFragment(sqlDialect.createSubQueryFragment(), monitor);
        }
    }

    public String getExtraFragment(int publicType, Locale clientLocale)
    {
        synchronized (monitor)
        {
            return sqlDialect.getExtraFragment(publicType, clientLocale);
        }
    }

    public boolean isSAPNWBI()
    {
        synchronized (monitor)
        {
            return sqlDialect.isSAPNWBI();
        }
    }

    public boolean isXML()
    {
        synchronized (monitor)
        {
            return sqlDialect.isXML();
        }
    }

    public UpdateFragment createUpdateFragment() {
        synchronized (monitor)
        {
            // The update fragment is returned as the delegate's own object, not wrapped, so later
            // calls made on it do not take the monitor.
            return sqlDialect.createUpdateFragment();
        }

    }

    /**
     * Delegate that every method forwards to.
     */
    private SQLDialect sqlDialect;

    private Object monitor;
}
