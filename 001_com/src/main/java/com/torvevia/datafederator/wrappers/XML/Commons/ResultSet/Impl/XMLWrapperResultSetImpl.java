/*
 * Exposes rows pulled from an SQL operator tree through the wrapper result-set interface,
 * converting each column from its string form. Call next() before any getter, since the getters
 * read the tuple it stores; that tuple is null before the first next() and after the tree runs
 * out. Each typed getter records whether its column read as null, for wasNull(). Date, time,
 * timestamp, blob and binary stream getters throw a not-implemented error, and close() only sets a
 * flag.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.ResultSet.Impl;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSetMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperWarning;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;
import com.torvevia.datafederator.wrappers.XML.Commons.MetaData.ValueTransformer;
import com.torvevia.datafederator.wrappers.XML.Commons.MetaData.ValueTransformerException;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SQLOpTree;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.XTuple;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;

public class XMLWrapperResultSetImpl implements WrapperResultSet {

	private SQLOpTree sot;

	/**
	 * Row most recently returned by the tree, replaced on every next() call.
	 */
	private XTuple current;

	/**
	 * Reflects only the last getter called, not the row as a whole.
	 */
	private boolean wasNull = false;

	private boolean isClosed = false;

	public XMLWrapperResultSetImpl(SQLOpTree sot) {
		super();
		this.sot = sot;
		current = null;
	}

	public void close() {
		isClosed = true;
	}

	/**
	 * A null result from the transformer, including a null column passed as null, is reported as
	 * SQL NULL through wasNull.
	 */
	public BigDecimal getBigDecimal(int columnIndex) throws WrapperException {
		BigDecimal result = ValueTransformer
				.getBigDecimalFromString(getValueAsString(columnIndex));
		if (null != result) {
			wasNull = false;
			return result;
		} else {
			wasNull = true;
			return null;
		}
	}

	public InputStream getBinaryStream(int columnIndex) throws WrapperException {
		throw XMLExceptionFactory
				.errorNotImplementedMethod("getBinaryStream");

	}

	public Blob getBlob(int columnIndex) throws WrapperException {
		throw XMLExceptionFactory.errorNotImplementedMethod("getBlob");
	}

	/**
	 * A conversion failure is treated as SQL NULL: false is returned and wasNull is set instead of
	 * the error propagating.
	 */
	public boolean getBoolean(int columnIndex) throws WrapperException {
		try {
			boolean result = ValueTransformer
					.getbooleanFromString(getValueAsString(columnIndex));
			wasNull = false;
			return result;
		} catch (ValueTransformerException te) {
			wasNull = true;
			return false;
		}
	}

	public java.sql.Date getDate(int columnIndex) throws WrapperException {

		throw XMLExceptionFactory.errorNotImplementedMethod("getDate");
	}

	/**
	 * As with getBoolean, a failed conversion returns 0 with wasNull set, so a real 0 is told
	 * apart only through wasNull().
	 */
	public double getDouble(int columnIndex) throws WrapperException {
		try {
			double result = ValueTransformer
					.getdoubleFromString(getValueAsString(columnIndex));
			wasNull = false;
			return result;
		} catch (ValueTransformerException te) {
			wasNull = true;
			return 0;
		}

	}

	/**
	 * Same rule as getDouble: a failed conversion returns 0 and sets wasNull.
	 */
	public int getInt(int columnIndex) throws WrapperException {
		try {
			int result = ValueTransformer
					.getintFromString(getValueAsString(columnIndex));
			wasNull = false;
			return result;
		} catch (ValueTransformerException te) {
			wasNull = true;
			return 0;
		}

	}

	public WrapperResultSetMetaData getMetaData() throws WrapperException {
		return null;
	}

	/**
	 * The raw string form is returned with no conversion, so this getter never fails on content.
	 */
	public String getString(int columnIndex) throws WrapperException {
		String val = getValueAsString(columnIndex);
		if (null != val) {
			wasNull = false;
			return val;
		} else {
			wasNull = true;
			return null;
		}
	}

	public java.sql.Time getTime(int columnIndex) throws WrapperException {

		throw XMLExceptionFactory.errorNotImplementedMethod("getTime");

	}

	public java.sql.Timestamp getTimestamp(int columnIndex)
			throws WrapperException {
		throw XMLExceptionFactory.errorNotImplementedMethod("getTimestamp");

	}

	public WrapperWarning getWarnings() throws WrapperException {
		return null;
	}

	public boolean isClosed() {
		return this.isClosed;

	}

	/**
	 * A null tuple from the tree means no more rows.
	 */
	public boolean next() throws WrapperException {
		this.current = sot.next();
		return current != null;
	}

	public boolean supportsConversions() throws WrapperException {
		return false;
	}

	public boolean wasNull() throws WrapperException {
		return wasNull;
	}

	/**
	 * This method returns the content of current[columnIndex].value. If there
	 * is no value, then a null value is returned.
	 * 
	 * @param columnIndex
	 * @return
	 * @throws WrapperException
	 */
	private String getValueAsString(int columnIndex) throws WrapperException {
		// columnIndex goes straight to the tuple, so the tuple's own numbering decides which slot
		// it reads.
		Object value = current.getValue(columnIndex);
		return ((value != null) ? value.toString() : null);
	}
}
