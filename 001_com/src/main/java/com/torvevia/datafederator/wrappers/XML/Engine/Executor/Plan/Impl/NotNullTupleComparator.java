/*
 * Accepts a tuple when one of its slots is non-null.
 */
package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl;

import com.torvevia.datafederator.spi.wrapper.WrapperException;

public class NotNullTupleComparator extends AbstractTupleComparator
{

    private int id1;

    /**
     * Shifted by one like the other comparators; pid1=2 checks tuple[3].
     */
    public NotNullTupleComparator (int pid1)
    {
        super ();
        id1 = pid1+1;
    }

    public boolean accept (Object[] tuple) throws WrapperException
    {
        // A null tuple is rejected instead of raising an exception.
        if (tuple != null)
        	return (tuple[id1] != null);
        return false;
    }

    public String toString ()
    {
        StringBuffer result = new StringBuffer ();
        result.append ("notNull("+id1+")");
        return result.toString ();
    }

}
