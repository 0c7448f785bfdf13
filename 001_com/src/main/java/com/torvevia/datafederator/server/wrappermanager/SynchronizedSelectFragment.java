/*
 * Forwards each SelectFragment call to a wrapped fragment while holding a shared monitor.
 * Projections, the distinct flag and the level set by one thread therefore cannot interleave with
 * another thread's calls on the same monitor.
 */
package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.spi.wrapper.SelectFragment;

public class SynchronizedSelectFragment
    implements SelectFragment
{

    public SynchronizedSelectFragment(SelectFragment selectFragment, Object monitor)
    {
        super();
        this.selectFragment = selectFragment;
        this.monitor = monitor;
    }

    public void addProjection(String projection, String columnAlias)
    {
        synchronized (monitor)
        {
            selectFragment.addProjection(projection, columnAlias);
        }
    }

    public void addProjection(String projection)
    {
        synchronized (monitor)
        {
            // Both addProjection overloads go straight to the matching delegate overload, so the
            // alias handling is the delegate's.
            selectFragment.addProjection(projection);
        }
    }

    public String getFragmentString()
    {
        synchronized (monitor)
        {
            // The string is read under the same lock as the setters, so no other call on this
            // monitor changes the fragment while it is being built.
            return selectFragment.getFragmentString();
        }
    }

    public void setDistinct(boolean isDistinct)
    {
        synchronized (monitor)
        {
            selectFragment.setDistinct(isDistinct);
        }
    }

    public void setLevel(int wrapperQueryLevel)
    {
        synchronized (monitor)
        {
            selectFragment.setLevel(wrapperQueryLevel);
        }
    }

    private SelectFragment selectFragment;

    private Object monitor;
}
