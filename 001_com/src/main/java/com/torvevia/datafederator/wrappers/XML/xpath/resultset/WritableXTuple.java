/*
 * Extends a tuple with a setter for one column's value.
 */
package com.torvevia.datafederator.wrappers.XML.xpath.resultset;

public interface WritableXTuple extends XTuple {
    void setValue(int column, Object value);
}
