/*
 * Wraps a java.sql.Timestamp column value with a null flag, filled either from a connector result
 * set or by converting another holder through its timestampValue. It converts to text, and to Date
 * or Time through TimestampHelper. Integer, double, boolean, decimal, binary and blob conversions
 * throw LeSelectConversionException naming TIMESTAMP and the target.
 */
package com.torvevia.datafederator.server.engine.executor.holders;

import com.torvevia.datafederator.common.api.LeSelectTypes;
import com.torvevia.datafederator.server.engine.executor.connector.ConnectorResultSet;
import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.TimestampHelper;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class TimestampHolder extends ValueHolder {

	public Timestamp value;

	public void setValue(Timestamp t) {
		value = t;
	}

	public Timestamp getValue() {
		return value;
	}

	public ValueHolder createHolder() {
		return new TimestampHolder();
	}
	
	/**
	 * NULL-typed sources clear the value; others are converted by their own timestampValue, so a
	 * StringHolder's text, for example, is parsed at this point.
	 */
	public void setFrom(ValueHolder vh) throws LeSelectException {
		if (vh.getType() == WrapperTypes.NULL) {
			value = null;
			isNull = true;
		} else {
			value = vh.timestampValue();
			isNull = vh.isNull;
		}
	}

	public void readFrom(ConnectorResultSet rs, int i) throws LeSelectException {
		// Zero-based i becomes the one-based column i + 1; wasNull must be read directly after
		// getTimestamp.
		value = (rs).getTimestamp(i + 1);
		isNull = (rs).wasNull();
	}

	public int getType() {
		return WrapperTypes.TIMESTAMP;
	}

	public String typeCode() {
		// Matches TIMESTAMP_TYPE_CODE in ValueHolder.
		return "T";
	}

	public int intValue() throws LeSelectConversionException {
		throw new LeSelectConversionException( LeSelectTypes.TIMESTAMP, LeSelectTypes.INTEGER );
	}

	public double doubleValue() throws LeSelectConversionException {
		throw new LeSelectConversionException( LeSelectTypes.TIMESTAMP, LeSelectTypes.DOUBLE );
	}

	public boolean booleanValue() throws LeSelectConversionException {
		throw new LeSelectConversionException( LeSelectTypes.TIMESTAMP, LeSelectTypes.BIT );
	}

	public BigDecimal decimalValue() throws LeSelectConversionException{
		throw new LeSelectConversionException( LeSelectTypes.TIMESTAMP, LeSelectTypes.DECIMAL );
	}

	public String stringValue() throws LeSelectConversionException {
		// Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.fffffffff form, with trailing zero
		// nanos shortened to a single ".0".
		if (value != null)
			return value.toString();
		else
			return null;
	}

	public Timestamp timestampValue() throws LeSelectConversionException {
		return value;
	}

	public Date dateValue() throws LeSelectConversionException {
		// The date part is split off by TimestampHelper; a null value returns null without calling
		// it.
		if (value != null)
			return TimestampHelper.toDate( value );
		else
			return null;
	}

	public Time timeValue() throws LeSelectConversionException {
		// The time part comes from TimestampHelper in the same way, with null passed through as
		// null.
		if (value != null)
			return TimestampHelper.toTime( value );
		else
			return null;
	}

	public InputStream binaryValue() throws LeSelectConversionException {
		throw new LeSelectConversionException( LeSelectTypes.TIMESTAMP, LeSelectTypes.LONGVARBINARY );
	}

	public Blob blobValue() throws LeSelectConversionException {
		throw new LeSelectConversionException( LeSelectTypes.TIMESTAMP, LeSelectTypes.BLOB );
	}
	
}
