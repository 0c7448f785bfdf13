/*
 * Represents an SQL NULL of no particular type. The constructor sets isNull. Every accessor
 * answers with a neutral value, 0, 0.0, false or null, instead of throwing. setFrom and readFrom
 * do nothing, so the holder stays null whatever it is given.
 */
package com.torvevia.datafederator.server.engine.executor.holders;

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

public class NullHolder extends ValueHolder {

	/**
	 * isNull is set here because neither setFrom nor readFrom ever touches it, so it stays true
	 * from construction on.
	 */
	public NullHolder() {
		isNull = true;
	}

	@Override
	public ValueHolder createHolder() {
		return new NullHolder();
	}

	/**
	 * Ignores its argument, so copying any value into a NullHolder leaves it null.
	 */
	@Override
	public void setFrom(ValueHolder vh) throws LeSelectException {
	}

	/**
	 * Makes no call on the result set; the column at i is left unread.
	 */
	@Override
	public void readFrom(ConnectorResultSet rs, int i)
			throws LeSelectException {
	}

	@Override
	public int getType() {
		return WrapperTypes.NULL;
	}

	@Override
	public String typeCode() {
		return "N";
	}

	@Override
	public int intValue() throws LeSelectConversionException {
		return 0;
	}

	@Override
	public double doubleValue() throws LeSelectConversionException {
		return 0d;
	}

	@Override
	public boolean booleanValue() throws LeSelectConversionException {
		return false;
	}

	@Override
	public BigDecimal decimalValue() {
		return null;
	}

	@Override
	public String stringValue() throws LeSelectConversionException {
		return null;
	}

	@Override
	public Timestamp timestampValue() throws LeSelectConversionException {
		return null;
	}

	@Override
	public Date dateValue() throws LeSelectConversionException {
		return null;
	}

	@Override
	public Time timeValue() throws LeSelectConversionException {
		return null;
	}

	@Override
	public InputStream binaryValue() throws LeSelectConversionException {
		return null;
	}

	@Override
	public Blob blobValue() throws LeSelectConversionException {
		return null;
	}
}
