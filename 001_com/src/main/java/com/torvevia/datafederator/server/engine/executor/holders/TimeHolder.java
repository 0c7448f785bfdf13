/*
 * Wraps a java.sql.Time column value with a null flag, read either from a connector result set or
 * converted from another holder through that holder's timeValue. It can be read back as the Time
 * itself, as text, or as a Timestamp with the same millisecond instant. Every other target type
 * throws LeSelectConversionException naming TIME and the requested type.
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
import java.sql.Timestamp;

public class TimeHolder extends ValueHolder {

	public java.sql.Time value;

	public void setValue(java.sql.Time d) {
		value = d;
	}

	public java.sql.Time getValue() {
		return value;
	}

	public ValueHolder createHolder() {
		return new TimeHolder();
	}

	/**
	 * A NULL-typed source clears the value; any other source must be able to produce a Time, or
	 * its conversion exception propagates.
	 */
	public void setFrom(ValueHolder vh) throws LeSelectException {
		if (vh.getType() == WrapperTypes.NULL) {
			value = null;
			isNull = true;
		} else {
			value = vh.timeValue();
			isNull = vh.isNull;
		}
	}

	public void readFrom(ConnectorResultSet rs, int i) throws LeSelectException {
		// Column i is zero-based, hence i + 1 for the one-based result set; wasNull is read right
		// after to set the flag.
		value = rs.getTime(i + 1);
		isNull = rs.wasNull();
	}

	public int getType() {
		return WrapperTypes.TIME;
	}

	public String typeCode() {
		// Matches TIME_TYPE_CODE in ValueHolder.
		return "TI";
	}

	public int intValue() throws LeSelectConversionException {
		throw new LeSelectConversionException( LeSelectTypes.TIME, LeSelectTypes.INTEGER );
	}

	public double doubleValue() throws LeSelectConversionException {
		throw new LeSelectConversionException( LeSelectTypes.TIME, LeSelectTypes.DOUBLE );
	}

	public boolean booleanValue() throws LeSelectConversionException {
		throw new LeSelectConversionException( LeSelectTypes.TIME, LeSelectTypes.BIT );
	}

	public BigDecimal decimalValue() throws LeSelectConversionException {
		throw new LeSelectConversionException( LeSelectTypes.TIME, LeSelectTypes.DECIMAL );
	}

	public String stringValue() throws LeSelectConversionException {
		// Time.toString gives hh:mm:ss, e.g. "09:05:00".
		if (value != null)
			return value.toString();
		else
			return null;
	}

	public Timestamp timestampValue() throws LeSelectConversionException {
		// The Timestamp keeps the same millisecond value, including whatever date part the Time
		// carries.
		if (value != null)
			return new Timestamp(value.getTime());
		else
			return null;
	}

	public java.sql.Date dateValue() throws LeSelectConversionException {
		throw new LeSelectConversionException( LeSelectTypes.TIME, LeSelectTypes.DATE );
	}

	public java.sql.Time timeValue() throws LeSelectConversionException {
		return value;
	}

	public InputStream binaryValue() throws LeSelectConversionException {
		throw new LeSelectConversionException( LeSelectTypes.TIME, LeSelectTypes.LONGVARBINARY );
	}

	public Blob blobValue() throws LeSelectConversionException {
		throw new LeSelectConversionException( LeSelectTypes.TIME, LeSelectTypes.BLOB );
	}
}
