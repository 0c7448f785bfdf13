/*
 * Wraps a Keys cursor so each call runs while holding a caller-supplied monitor and is then
 * forwarded unchanged to the wrapped object; wrappers on the same monitor serialize one another's
 * calls.
 */
package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.spi.wrapper.Keys;
import com.torvevia.datafederator.spi.wrapper.WrapperException;

/**
 * Wrapper keys synchronized on monitor
 */
public class SynchronizedKeys implements Keys
{

    private Keys keys;

    /**
     * Not checked for null; a null monitor would make each method throw NullPointerException.
     */
    private Object monitor;

    /**
     * Constructor
     * 
     * @param keys
     *            the keys info to synchronize
     * @param monitor
     *            the synchronizing lock
     */
    public SynchronizedKeys(Keys keys, Object monitor)
    {
        this.keys = keys;
        this.monitor = monitor;
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.Keys#close()
     */
    public void close()
    {
        synchronized (monitor)
        {
            keys.close();
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.Keys#getColumnCount()
     */
    public int getColumnCount() throws WrapperException
    {
        synchronized (monitor)
        {
            return keys.getColumnCount();
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.Keys#getColumnName(int)
     */
    public String getColumnName(int index) throws WrapperException
    {
        synchronized (monitor)
        {
            // The index goes to the wrapped cursor as given, so its valid range is set there; this
            // call and getColumnCount take the lock separately.
            return keys.getColumnName(index);
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.Keys#getName()
     */
    public String getName() throws WrapperException
    {
        synchronized (monitor)
        {
            return keys.getName();
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.Keys#isPrimary()
     */
    public boolean isPrimary() throws WrapperException
    {
        synchronized (monitor)
        {
            return keys.isPrimary();
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.Keys#next()
     */
    public boolean next() throws WrapperException
    {
        synchronized (monitor)
        {
            // next() shares the lock with the getters, but a next() and the reads that follow are
            // atomic only if the caller holds the monitor, which reentrant Java monitors permit.
            return keys.next();
        }
    }

}
