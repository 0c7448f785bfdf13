/*
 * Wraps a ColumnsMetaData cursor so that every call, including next() and close(), runs inside a
 * synchronized block on a caller-supplied monitor and is then forwarded unchanged. Wrappers built
 * with the same monitor exclude each other, so several metadata, key and fragment wrappers can
 * share one lock. Each method takes and releases the lock on its own. A sequence such as next()
 * followed by the column getters is therefore not one atomic step unless the caller holds the
 * monitor around it, which reentrant Java monitors allow.
 */
package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.spi.wrapper.ColumnsMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperException;

/**
 * Wrapper columns metadata synchronized on monitor  
 */
public class SynchronizedColumnsMetaData implements ColumnsMetaData
{


    /**
     * Delegate that receives every call; its results and WrapperExceptions go straight back to the
     * caller.
     */
    private ColumnsMetaData columnsMetaData;

    /**
     * Not checked for null here; a null monitor would make each method throw NullPointerException
     * on entering its synchronized block.
     */
    private Object monitor;

    /**
     * Constructor
     * @param columnsMetaData the columns metadata to synchronize
     * @param monitor the synchronizing lock
     */
    public SynchronizedColumnsMetaData(ColumnsMetaData columnsMetaData, Object monitor)
    {
        this.columnsMetaData = columnsMetaData;
        this.monitor = monitor;
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.ColumnsMetaData#close()
     */
    public void close()
    {
        // close() takes the same lock, so it never runs in the middle of another call made through
        // a wrapper on this monitor.
        synchronized (monitor)
        {
            columnsMetaData.close();
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.ColumnsMetaData#getColumnDescription()
     */
    public String getColumnDescription() throws WrapperException
    {
        synchronized (monitor)
        {
            // If the delegate throws WrapperException, leaving the synchronized block releases the
            // lock, so a failing call never leaves the monitor held.
            return columnsMetaData.getColumnDescription();
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.ColumnsMetaData#getColumnName()
     */
    public String getColumnName() throws WrapperException
    {
        synchronized (monitor)
        {
            return columnsMetaData.getColumnName();
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.ColumnsMetaData#getColumnScale()
     */
    public int getColumnScale() throws WrapperException
    {
        synchronized (monitor)
        {
            return columnsMetaData.getColumnScale();
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.ColumnsMetaData#getColumnSize()
     */
    public int getColumnSize() throws WrapperException
    {
        synchronized (monitor)
        {
            return columnsMetaData.getColumnSize();
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.ColumnsMetaData#getColumnType()
     */
    public int getColumnType() throws WrapperException
    {
        synchronized (monitor)
        {
            return columnsMetaData.getColumnType();
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.ColumnsMetaData#getIsNullable()
     */
    public boolean getIsNullable() throws WrapperException
    {
        synchronized (monitor)
        {
            return columnsMetaData.getIsNullable();
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.ColumnsMetaData#next()
     */
    public boolean next() throws WrapperException
    {
        synchronized (monitor)
        {
            // next() advances the cursor that every getter here reads, so it shares their lock.
            return columnsMetaData.next();
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.ColumnsMetaData#getInputStatus()
     */
    public int getInputStatus() throws WrapperException
    {
        synchronized (monitor)
        {
            return columnsMetaData.getInputStatus();
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.ColumnsMetaData#getSourceColumnType()
     */
    public int getSourceColumnType() throws WrapperException
    {
        synchronized (monitor)
        {
            // Source column type, size and scale are read under separate lock acquisitions, so
            // getting a consistent set for one column needs the caller to hold the monitor across
            // the calls.
            return columnsMetaData.getSourceColumnType();
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.ColumnsMetaData#getSourceColumnSize()
     */
    public int getSourceColumnSize() throws WrapperException
    {
        synchronized (monitor)
        {
            return columnsMetaData.getSourceColumnSize();
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.ColumnsMetaData#getSourceColumnScale()
     */
    public int getSourceColumnScale() throws WrapperException
    {
        synchronized (monitor)
        {
            return columnsMetaData.getSourceColumnScale();
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.ColumnsMetaData#getSourceColumnTypeName()
     */
    public String getSourceColumnTypeName() throws WrapperException
    {
        synchronized (monitor)
        {
            return columnsMetaData.getSourceColumnTypeName();
        }
    }
}
