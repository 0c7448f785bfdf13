/*
 * Wraps a ForeignKeys cursor so each call, from next() and the getters to close(), runs while
 * holding a caller-supplied monitor before being forwarded unchanged. Any wrappers built with the
 * same monitor exclude one another. The lock covers only one call at a time. Reading a whole
 * foreign key after next() is atomic only if the caller holds the monitor around the sequence,
 * which reentrant Java monitors allow.
 */
package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.spi.wrapper.ForeignKeys;
import com.torvevia.datafederator.spi.wrapper.WrapperException;

/**
 * Wrapper foreign keys synchronized on monitor
 */
public class SynchronizedForeignKeys implements ForeignKeys
{

    /**
     * Wrapped foreign key cursor; its return values and WrapperExceptions reach the caller
     * unchanged.
     */
    private ForeignKeys foreignKeys;

    /**
     * Not checked for null; a null monitor would make every method throw NullPointerException on
     * entering its synchronized block.
     */
    private Object monitor;

    /**
     * Constructor
     * 
     * @param foreignKeys
     *            the foreign keys info to synchronize
     * @param monitor
     *            the synchronizing lock
     */
    public SynchronizedForeignKeys(ForeignKeys foreignKeys, Object monitor)
    {
        this.foreignKeys = foreignKeys;
        this.monitor = monitor;
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.ForeignKeys#close()
     */
    public void close()
    {
        synchronized (monitor)
        {
            foreignKeys.close();
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.ForeignKeys#getColumnCount()
     */
    public int getColumnCount() throws WrapperException
    {
        synchronized (monitor)
        {
            return foreignKeys.getColumnCount();
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.ForeignKeys#getForeignKeyColumnName(int)
     */
    public String getForeignKeyColumnName(int index) throws WrapperException
    {
        synchronized (monitor)
        {
            // The column index is forwarded as given; its valid range is whatever the wrapped
            // cursor accepts.
            return foreignKeys.getForeignKeyColumnName(index);
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.ForeignKeys#getForeignKeyName()
     */
    public String getForeignKeyName() throws WrapperException
    {
        synchronized (monitor)
        {
            return foreignKeys.getForeignKeyName();
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.ForeignKeys#getReferencedKeyCatalogName()
     */
    public String getReferencedKeyCatalogName() throws WrapperException
    {
        synchronized (monitor)
        {
            return foreignKeys.getReferencedKeyCatalogName();
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.ForeignKeys#getReferencedKeySchemaName()
     */
    public String getReferencedKeySchemaName() throws WrapperException
    {
        synchronized (monitor)
        {
            return foreignKeys.getReferencedKeySchemaName();
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.ForeignKeys#getReferencedKeyColumnName(int)
     */
    public String getReferencedKeyColumnName(int index) throws WrapperException
    {
        synchronized (monitor)
        {
            // The lock is released between this call and a getForeignKeyColumnName call, so
            // another thread's next() on the same monitor can move the cursor in between.
            return foreignKeys.getReferencedKeyColumnName(index);
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.ForeignKeys#getReferencedKeyName()
     */
    public String getReferencedKeyName() throws WrapperException
    {
        synchronized (monitor)
        {
            return foreignKeys.getReferencedKeyName();
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.ForeignKeys#getReferencedKeyTableName()
     */
    public String getReferencedKeyTableName() throws WrapperException
    {
        synchronized (monitor)
        {
            return foreignKeys.getReferencedKeyTableName();
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.ForeignKeys#next()
     */
    public boolean next() throws WrapperException
    {
        synchronized (monitor)
        {
            // Advances the cursor that every getter reads, under the same lock as them.
            return foreignKeys.next();
        }
    }

}
