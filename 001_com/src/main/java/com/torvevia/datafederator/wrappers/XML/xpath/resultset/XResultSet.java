/*
 * A cursor over tuples read from an XML stream: open it on a stream and encoding, alternate
 * hasNext and next, then close it.
 */
package com.torvevia.datafederator.wrappers.XML.xpath.resultset;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;

import java.io.InputStream;

public interface XResultSet {
    void open(InputStream is, String encoding) throws WrapperException;
    boolean hasNext() throws WrapperException;
    XTuple next() throws WrapperException;
    void close() throws XMLException;
}
