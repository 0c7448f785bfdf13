/*
 * Result set over no input data. open ignores its stream and encoding and only sets a flag.
 * hasNext returns true once and clears the flag, and next builds an XPPXTupleImpl with a null
 * first argument over the table.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.impl;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XTable;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.XResultSet;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.XTuple;

import java.io.InputStream;

public class
        StreamListSystemResultSet implements XResultSet {

    boolean opened = false;
    XTable xtable;

    public StreamListSystemResultSet(XTable table) {
        xtable = table;
    }

    @Override
    public void open(InputStream is, String _encoding) throws WrapperException {
        opened = true;
    }

    @Override
    public boolean hasNext() throws WrapperException {
        // Calling open again re-arms the single row; close clears it.
        if (opened) {
            opened = false;
            return true;
        }
        return false;
    }

    @Override
    public XTuple next() throws WrapperException {
        // The flag is not checked here, so each call builds a fresh tuple.
        return new XPPXTupleImpl(null, xtable);
    }

    @Override
    public void close() throws XMLException {
        opened = false;
    }
}
