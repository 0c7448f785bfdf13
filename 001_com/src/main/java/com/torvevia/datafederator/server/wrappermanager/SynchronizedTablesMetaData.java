/*
 * Serializes a TablesMetaData cursor on a shared monitor. Each method takes the lock, forwards to
 * the wrapped cursor and returns its value, and a WrapperException leaves the block with the lock
 * released. The expected flow is next() to reach a row, then getCatalog, getSchema, getTable,
 * getTableType and getTableDescription to read it, and close() at the end. That order belongs to
 * the wrapped cursor and is not checked here.
 */
package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.spi.wrapper.TablesMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperException;

public class SynchronizedTablesMetaData
    implements TablesMetaData
{

    public SynchronizedTablesMetaData(TablesMetaData tablesMetaData, Object monitor)
    {
        super();
        this.tablesMetaData = tablesMetaData;
        this.monitor = monitor;
    }

    public void close()
    {
        synchronized (monitor)
        {
            tablesMetaData.close();
        }
    }

    public String getTableDescription() throws WrapperException
    {
        synchronized (monitor)
        {
            return tablesMetaData.getTableDescription();
        }
    }

    public boolean next() throws WrapperException
    {
        synchronized (monitor)
        {
            // Only this single move is locked. Each read of the row after it takes the monitor
            // again on its own.
            return tablesMetaData.next();
        }
    }

    public String getCatalog() throws WrapperException
    {
        synchronized (monitor)
        {
            return tablesMetaData.getCatalog();
        }
    }

    public String getSchema() throws WrapperException
    {
        synchronized (monitor)
        {
            return tablesMetaData.getSchema();
        }
    }

    public String getTable() throws WrapperException
    {
        synchronized (monitor)
        {
            return tablesMetaData.getTable();
        }
    }

    public String getTableType() throws WrapperException
    {
        synchronized (monitor)
        {
            return tablesMetaData.getTableType();
        }
    }

    private TablesMetaData tablesMetaData;

    private Object monitor;
}
