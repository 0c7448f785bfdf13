/*
 * Serializes a SchemasMetaData cursor on a shared monitor. Each of its four methods takes the
 * lock, forwards to the wrapped cursor and returns the result. The lock covers a single call, so
 * another thread on the monitor can run between a next() and the getters that read the row it
 * moved to.
 */
package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.spi.wrapper.SchemasMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperException;

/**
 * A WrapperException from the wrapped cursor leaves the synchronized block, and the language
 * releases the lock on the way out.
 */
public class SynchronizedSchemasMetaData
    implements SchemasMetaData
{

    public SynchronizedSchemasMetaData(SchemasMetaData smd, Object monitor)
    {
        super();
        this.smd = smd;
        this.monitor = monitor;
    }

    public void close()
    {
        synchronized (monitor)
        {
            smd.close();
        }
    }

    public String getCatalog() throws WrapperException
    {
        synchronized (monitor)
        {
            return smd.getCatalog();
        }
    }

    public String getSchema() throws WrapperException
    {
        synchronized (monitor)
        {
            return smd.getSchema();
        }
    }

    public boolean next() throws WrapperException
    {
        synchronized (monitor)
        {
            return smd.next();
        }
    }

    private SchemasMetaData smd;

    private Object monitor;
}
