/*
 * Synchronizes a WrapperConnection on a shared monitor. Statements, expression translators,
 * metadata and prepared statements it creates come back wrapped in synchronized proxies that get
 * the same monitor. Command output and the prepared-statement support flag are returned as the
 * delegate gives them. Each delegate call and the building of its proxy happen inside one lock, so
 * no other thread on the monitor runs between them.
 */
package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperConnection;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperPreparedStatement;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryContext;
import com.torvevia.datafederator.spi.wrapper.WrapperStatement;

public class SynchronizedWrapperConnection
    implements WrapperConnection
{

    /**
     * Both references are stored unchecked. A null monitor throws NullPointerException at the
     * first synchronized block.
     */
    public SynchronizedWrapperConnection(WrapperConnection wrapperConnection, Object monitor)
    {
        super();
        this.wrapperConnection = wrapperConnection;
        this.monitor = monitor;
    }

    public WrapperStatement createStatement() throws WrapperException
    {
        synchronized (monitor)
        {
            return new SynchronizedWrapperStatement(wrapperConnection.createStatement(), monitor);
        }
    }

    public String[] executeCommand(String command) throws WrapperException
    {
        synchronized (monitor)
        {
            return wrapperConnection.executeCommand(command);
        }
    }

    public WrapperExpressionTranslator getExpressionTranslator(TranslationContext translationContext) throws WrapperException
    {
        synchronized (monitor)
        {
            return new SynchronizedWrapperExpressionTranslator(wrapperConnection.getExpressionTranslator(translationContext), monitor);
        }
    }

    public WrapperMetaData getMetaData() throws WrapperException
    {
        synchronized (monitor)
        {
            return new SynchronizedWrapperMetaData(wrapperConnection.getMetaData(), monitor);
        }
    }

    public WrapperPreparedStatement prepareStatement(WrapperQuery wrapperQuery, WrapperQueryContext wrapperQueryContext) throws WrapperException
    {
        synchronized (monitor)
        {
            // A null from the delegate is handed back as null instead of being wrapped, so callers
            // can still test the result for null. Any other value gets a
            // SynchronizedWrapperPreparedStatement on the same monitor.
            WrapperPreparedStatement wps = wrapperConnection.prepareStatement(wrapperQuery, wrapperQueryContext);
            if (wps != null)
            {
                return new SynchronizedWrapperPreparedStatement(wps, monitor);
            }
            else
            {
                return null;
            }
        }
    }

    public boolean supportsPreparedStatements() throws WrapperException
    {
        synchronized (monitor)
        {
            return wrapperConnection.supportsPreparedStatements();
        }
    }

    public void close() throws WrapperException
    {
        synchronized (monitor)
        {
            // close takes the same lock as every proxy this connection created. It therefore waits
            // until no other thread is inside any of them, and the calls it waits for do not
            // overlap it.
            wrapperConnection.close();
        }
    }

    private WrapperConnection wrapperConnection;

    /**
     * Passed unchanged into each proxy built here; this shared instance is what ties them all to
     * one lock.
     */
    private Object monitor;
}
