/*
 * Accepts a tuple when two of its slots hold equal values.
 */
package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl;

import com.torvevia.datafederator.spi.wrapper.WrapperException;

public class EqualityTupleComparator extends AbstractTupleComparator
{

        private int id1;
        private int id2;

        /**
         * Positions are shifted by one because tuple slot 0 is taken. For example, pid1=0 and
         * pid2=2 compare tuple[1] with tuple[3].
         */
        public EqualityTupleComparator (int pid1, int pid2) {
                super ();
                id1 = pid1+1;
                id2 = pid2+1;
        }

        public boolean accept (Object[] tuple) throws WrapperException
        {
                Object value1 = tuple[id1];
                Object value2 = tuple[id2];
                // A null first value never matches, even when the second is also null. A null
                // second value against a non-null first fails through equals.
                if (value1 == null) return false;
                return (value1.equals (value2));
        }

        public String toString ()
        {
                StringBuffer result = new StringBuffer ();
                // Prints the shifted positions, so equality(1,3) stands for the constructor
                // arguments 0 and 2.
                result.append ("equality("+id1+","+id2+")");
                return result.toString ();
        }

}
