/*
 * Holds one java.sql.Date column value, with plain setValue and getValue accessors alongside the
 * ValueHolder protocol. It can be read as a string, a Timestamp or a Date. Number, boolean, time,
 * binary and blob requests throw with DATE as the source type. Null is a null value reference,
 * which stringValue and timestampValue pass through as null.
 */
package com.torvevia.datafederator.server.engine.executor.holders;

import com.torvevia.datafederator.common.api.LeSelectTypes;
import com.torvevia.datafederator.server.engine.executor.connector.ConnectorResultSet;
import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class DateHolder extends ValueHolder {

	public Date value;

	/**
	 * Sets only the value; isNull is left as it was, so a caller moving between null and non-null
	 * must update the flag itself.
	 */
	public void setValue(Date value)
	{
		this.value = value;
	}
	public Date getValue()
	{
		return value;
	}
	
	@Override
	public ValueHolder createHolder() {
		return new DateHolder();
	}

	/**
	 * Other sources must answer dateValue. The number and boolean holders throw there, while a
	 * NullHolder is caught by the type check before any accessor is called.
	 */
	@Override
	public void setFrom(ValueHolder vh) throws LeSelectException {
		// 9 is the type of a NullHolder
		if (vh.getType() == WrapperTypes.NULL) {
			value = null;
			isNull = true;
		} else {
			value = vh.dateValue();
			isNull = vh.isNull;
		}
	}

	/**
	 * The index i is shifted by one, so i = 0 reads column 1. isNull comes from wasNull right
	 * after getDate.
	 */
	@Override
	public void readFrom(ConnectorResultSet rs, int i) throws LeSelectException {
		value = rs.getDate(i + 1);
		isNull = rs.wasNull();
	}

	@Override
	public int getType() {
		return WrapperTypes.DATE;
	}

	@Override
	public String typeCode() {
		return "DA";
	}

	@Override
	public int intValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.DATE, LeSelectTypes.INTEGER);
	}

	@Override
	public double doubleValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.DATE, LeSelectTypes.DOUBLE);
	}

	@Override
	public boolean booleanValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.DATE, LeSelectTypes.BIT);
	}

	@Override
	public BigDecimal decimalValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.DATE, LeSelectTypes.DECIMAL);
	}

	/**
	 * Date.toString renders the JDBC date escape form yyyy-mm-dd.
	 */
	@Override
	public String stringValue() throws LeSelectConversionException {
		return value != null ? value.toString() : null;
	}

	/**
	 * The Timestamp is built from the date's millisecond count, so it denotes the same instant as
	 * the held Date.
	 */
	@Override
	public Timestamp timestampValue() throws LeSelectConversionException {
		return value != null ? new Timestamp(value.getTime()) : null;
	}

	@Override
	public Date dateValue() throws LeSelectConversionException {
		return value;
	}

	@Override
	public Time timeValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.DATE, LeSelectTypes.TIME);
	}

	@Override
	public InputStream binaryValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.DATE, LeSelectTypes.LONGVARBINARY);
	}

	@Override
	public Blob blobValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.DATE, LeSelectTypes.BLOB);
	}
}
