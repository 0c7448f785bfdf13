/*
 * Wraps a JoinFragment builder so that adding joins and conditions, and reading the generated FROM
 * and WHERE text, each happen while holding a caller-supplied monitor and are then forwarded
 * unchanged. Wrappers sharing one monitor serialize each other's calls.
 */
package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.spi.wrapper.JoinFragment;

/**
 * Wrapper join fragment synchronized on monitor 
 */
public class SynchronizedJoinFragment implements JoinFragment
{

    private JoinFragment joinFragment;

    /**
     * Lock shared with the caller; a null value would make each method throw NullPointerException.
     */
    private Object monitor;

    /**
     * Constructor
     * 
     * @param joinFragment
     *            the join fragment to synchronize
     * @param monitor
     *            the synchronizing lock
     */
    public SynchronizedJoinFragment(JoinFragment joinFragment, Object monitor)
    {
        this.joinFragment = joinFragment;
        this.monitor = monitor;
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.JoinFragment#addCondition(String)
     */
    public void addCondition(String conditionStr)
    {
        synchronized (monitor)
        {
            joinFragment.addCondition(conditionStr);
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.JoinFragment#addJoin(String,
     *      String)
     */
    public void addJoin(String query, String alias)
    {
        synchronized (monitor)
        {
            joinFragment.addJoin(query, alias);
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.JoinFragment#addJoin(String,
     *      String, String, long)
     */
    public void addJoin(String tableName, String qualifiedTableName, String alias, long cardinality)
    {
        synchronized (monitor)
        {
            // Table names, alias and cardinality are passed through without checks.
            joinFragment.addJoin(tableName, qualifiedTableName, alias, cardinality);
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.JoinFragment#getFromFragmentString()
     */
    public String getFromFragmentString()
    {
        synchronized (monitor)
        {
            // Locked like the add methods, so through this monitor the text is never read while
            // another thread's addJoin or addCondition is in progress. A build that spans several
            // calls is atomic only if the caller holds the monitor.
            return joinFragment.getFromFragmentString();
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.JoinFragment#getJoinType()
     */
    public int getJoinType()
    {
        synchronized (monitor)
        {
            return joinFragment.getJoinType();
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.JoinFragment#getWhereFragmentString()
     */
    public String getWhereFragmentString()
    {
        synchronized (monitor)
        {
            return joinFragment.getWhereFragmentString();
        }
    }

}
