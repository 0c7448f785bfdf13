/*
 * Guards a SubQueryFragment with a shared monitor, taking the lock for each read of its prefix and
 * suffix strings and returning the wrapped fragment's values unchanged. The two reads lock
 * separately, so they do not form one atomic step.
 */
package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.spi.wrapper.SubQueryFragment;

public class SynchronizedSubQueryFragment
    implements SubQueryFragment
{

    public SynchronizedSubQueryFragment(SubQueryFragment subQueryFragment, Object monitor)
    {
        super();
        this.subQueryFragment = subQueryFragment;
        this.monitor = monitor;
    }

    public String getPrefixString()
    {
        synchronized (monitor)
        {
            return subQueryFragment.getPrefixString();
        }
    }

    public String getSuffixString()
    {
        synchronized (monitor)
        {
            return subQueryFragment.getSuffixString();
        }
    }

    private SubQueryFragment subQueryFragment;

    private Object monitor;
}
