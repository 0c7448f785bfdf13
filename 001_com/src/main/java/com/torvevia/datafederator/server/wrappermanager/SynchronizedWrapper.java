/*
 * Puts a Wrapper behind a shared monitor and starts the chain of synchronized proxies. Connections
 * it hands out are wrapped in SynchronizedWrapperConnection with the same monitor, and that class
 * in turn wraps the objects it creates. The proxies reached from one SynchronizedWrapper therefore
 * all serialize on one lock. Property info is returned as the delegate gives it.
 */
package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.spi.wrapper.Wrapper;
import com.torvevia.datafederator.spi.wrapper.WrapperConnection;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperPrincipal;
import com.torvevia.datafederator.spi.wrapper.WrapperPropertyInfo;

import java.util.Locale;

public class SynchronizedWrapper
    implements Wrapper
{

    public SynchronizedWrapper(Wrapper wrapper, Object monitor)
    {
        super();
        this.wrapper = wrapper;
        this.monitor = monitor;
    }

    public WrapperConnection getConnection(WrapperPrincipal wrapperPrincipal) throws WrapperException
    {
        synchronized (monitor)
        {
            // If the wrapped getConnection throws, the exception leaves the block and no proxy is
            // built.
            return new SynchronizedWrapperConnection(wrapper.getConnection(wrapperPrincipal), monitor);
        }
    }

    public WrapperPropertyInfo[] getWrapperPropertyInfo(Locale locale) throws WrapperException
    {
        synchronized (monitor)
        {
            return wrapper.getWrapperPropertyInfo(locale);
        }
    }

    public void close()
    {
        synchronized (monitor)
        {
            // close shares the lock, so it cannot run while another thread on this monitor is
            // inside any of these proxies.
            wrapper.close();
        }
    }

    private Wrapper wrapper;

    private Object monitor;
}
