/*
 * Presents an aggregate over another XML result set as a single row. next drains the wrapped set,
 * calling the function once per wrapped row, and reports whether at least one row existed.
 * getString then returns the function's text result for any column, and wasNull reports whether
 * that text is null. open, close and isClosed go straight to the wrapped set, while the other
 * typed getters and metadata methods return fixed false, zero or null values without consulting
 * the function.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.impl;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSetMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperWarning;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XFunction;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XMLWrapperResultSet;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class AggXResultSetImpl implements XMLWrapperResultSet {

    /**
     * Wrapped set supplying the rows; open, close and isClosed delegate to it.
     */
    private XMLWrapperResultSet rs;
    /**
     * Called once per wrapped row; its getResultAsString is the only value this set exposes.
     */
    private XFunction f;

    public AggXResultSetImpl(XMLWrapperResultSet _rs, XFunction _f) {
        super();
        rs = _rs;
        f = _f;
    }

    @Override
    public void open(InputStream is, String _encoding) throws WrapperException {
        rs.open(is, _encoding);
    }

    // Consumes the whole underlying result set, feeding every row to the aggregate function
    @Override
    public boolean next() throws WrapperException {
        // Only the first rs.next decides the result: an empty wrapped set gives false and the
        // function is never called, while 3 wrapped rows give 3 calls and true.
        boolean toReturn = false;
        if (rs.next()) {
            // The function receives null rather than a row, so nothing it does here can depend on
            // cell values.
            f.call(null);
            toReturn = true;
        }
        while (rs.next()) {
            f.call(null);
        }
        return toReturn;
    }

    @Override
    public boolean wasNull() throws WrapperException {
        // Judged on the aggregate text, whatever column was read last.
        return f.getResultAsString() == null;
    }

    @Override
    public String getString(int columnIndex) throws WrapperException {
        // columnIndex is ignored; every column reads the same aggregate text.
        return f.getResultAsString();
    }

    @Override
    public boolean getBoolean(int columnIndex) throws WrapperException {
        return false;
    }

    @Override
    public int getInt(int columnIndex) throws WrapperException {
        return 0;
    }

    @Override
    public double getDouble(int columnIndex) throws WrapperException {
        return 0;
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws WrapperException {
        return null;
    }

    @Override
    public InputStream getBinaryStream(int columnIndex) throws WrapperException {
        return null;
    }

    @Override
    public Blob getBlob(int columnIndex) throws WrapperException {
        return null;
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws WrapperException {
        return null;
    }

    @Override
    public Date getDate(int columnIndex) throws WrapperException {
        return null;
    }

    @Override
    public Time getTime(int columnIndex) throws WrapperException {
        return null;
    }

    @Override
    public WrapperResultSetMetaData getMetaData() throws WrapperException {
        return null;
    }

    @Override
    public boolean supportsConversions() throws WrapperException {
        return false;
    }

    @Override
    public WrapperWarning getWarnings() throws WrapperException {
        return null;
    }

    @Override
    public void close() {
        rs.close();
    }

    @Override
    public boolean isClosed() {
        return rs.isClosed();
    }

}
