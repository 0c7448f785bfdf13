package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.spi.wrapper.OrderByFragment;

/**
 * Wrapper order by fragment synchronized on monitor
 */
public class SynchronizedOrderByFragment implements OrderByFragment
{

    /**
     * Adds and reads of the wrapped fragment are serialized on monitor.
     */
    private OrderByFragment orderByFragment;

    private Object monitor;

    /**
     * Constructor
     * 
     * @param orderByFragment
     *            the order by fragment to synchronize
     * @param monitor
     *            the synchronizing lock
     */
    public SynchronizedOrderByFragment(OrderByFragment orderByFragment, Object monitor)
    {
        this.orderByFragment = orderByFragment;
        this.monitor = monitor;
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.OrderByFragment#addColumn(String,
     *      boolean)
     */
    public void addColumn(String columnName, boolean ascending)
    {
        synchronized (monitor)
        {
            // Each added column is applied under the lock, so concurrent adds do not interleave
            // inside the wrapped fragment.
            orderByFragment.addColumn(columnName, ascending);
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.OrderByFragment#getFragmentString()
     */
    public String getFragmentString()
    {
        synchronized (monitor)
        {
            // The fragment string reflects every column added before the lock was acquired.
            return orderByFragment.getFragmentString();
        }
    }

}
