package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl;

import com.torvevia.datafederator.spi.wrapper.WrapperException;

/**
 * Accepts a tuple when at least one child comparator accepts it.
 */
public class ORTupleComparator extends AbstractTupleComparator
{
        /**
         * Stops at the first child that accepts. With no children, every tuple is rejected.
         */
        public boolean accept (Object[] tuple) throws WrapperException
        {
                for (AbstractTupleComparator child : children) {
                        if (child.accept (tuple)) return true;
                }
                return false;
        }
}
