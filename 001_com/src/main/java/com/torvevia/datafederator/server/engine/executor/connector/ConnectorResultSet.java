/*
 * Cursor over rows coming back from a connector: the typed column getters use java.sql value
 * types, and getCurrentTuple returns the whole current row as value holders.
 */
package com.torvevia.datafederator.server.engine.executor.connector;

import com.torvevia.datafederator.common.LeSelectWarning;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.typeconversions.ValueHolder;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public interface ConnectorResultSet {
	/**
	 * Advances to the next row and returns false when there are no more rows to read.
	 */
	public boolean next() throws LeSelectException;
	/**
	 * Reports whether the last column value read was SQL NULL, in the java.sql.ResultSet style
	 * that the typed getters follow.
	 */
	public boolean wasNull() throws LeSelectException;
	public String getString(int columnIndex) throws LeSelectException;
	public boolean getBoolean(int columnIndex) throws LeSelectException;
	public int getInt(int columnIndex) throws LeSelectException;
	public double getDouble(int columnIndex) throws LeSelectException;
	public BigDecimal getBigDecimal(int columnIndex) throws LeSelectException;
	public InputStream getBinaryStream(int columnIndex) throws LeSelectException;
	public Blob getBlob(int columnIndex) throws LeSelectException;
	public Timestamp getTimestamp(int columnIndex) throws LeSelectException;
	public Date getDate(int columnIndex) throws LeSelectException;
	public Time getTime(int columnIndex) throws LeSelectException;
	public LeSelectWarning getWarnings() throws LeSelectException;	
	public void close();
	public boolean isClosed();
	/**
	 * Gives every column of the current row at once, so a caller does not need one getter call per
	 * column.
	 */
	public ValueHolder[] getCurrentTuple() throws LeSelectException ;
}
