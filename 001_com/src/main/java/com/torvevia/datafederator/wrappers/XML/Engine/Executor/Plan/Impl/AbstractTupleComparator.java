/*
 * Base for tuple tests that can hold child comparators. The list starts empty and is returned as
 * is, so callers can change it.
 */
package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl;

import java.util.LinkedList;
import java.util.List;

public abstract class AbstractTupleComparator implements TupleValueComparator{
        protected List<AbstractTupleComparator> children;

        public AbstractTupleComparator ()
        {
                children = new LinkedList<AbstractTupleComparator>();
        }

        public void addChild (AbstractTupleComparator child) {
                children.add (child);
        }

        public List<AbstractTupleComparator> getChildren () {
                return children;
        }

}
