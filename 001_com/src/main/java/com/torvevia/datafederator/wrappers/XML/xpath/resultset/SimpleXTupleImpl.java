/*
 * Exposes an array, held by reference, as a tuple whose column number is the array index.
 */
package com.torvevia.datafederator.wrappers.XML.xpath.resultset;

import com.torvevia.datafederator.spi.wrapper.WrapperException;

public class SimpleXTupleImpl implements XTuple {
    private Object[]  vals;
    
    public SimpleXTupleImpl (Object[] vals) {
        this.vals = vals;
    }

    public Object getValue(int column) throws WrapperException{
        return vals[column];
    }
}
