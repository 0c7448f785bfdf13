/*
 * Holds one boolean column value in a primitive field, with isNull marking SQL NULL. Numeric
 * accessors map true to 1 and false to 0. decimalValue and stringValue return null for a null
 * holder. The date, time, binary and blob accessors throw with BIT as the source type.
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

public class BooleanHolder extends ValueHolder {

	/**
	 * A primitive cannot be null, so a null value is kept as false with isNull set; callers must
	 * check isNull before trusting a false.
	 */
	public boolean value;

	@Override
	public ValueHolder createHolder() {
		return new BooleanHolder();
	}

	/**
	 * Other sources are converted through booleanValue. From an IntHolder or DoubleHolder, any
	 * non-zero value becomes true, while a DateHolder source throws.
	 */
	@Override
	public void setFrom(ValueHolder vh) throws LeSelectException {
		// 9 is the type of a NullHolder
		if (vh.getType() == WrapperTypes.NULL) {
			value = false;
			isNull = true;
		} else {
			value = vh.booleanValue();
			isNull = vh.isNull;
		}
	}

	/**
	 * The index i is shifted by one, so i = 0 reads column 1. isNull comes from wasNull right
	 * after getBoolean.
	 */
	@Override
	public void readFrom(ConnectorResultSet rs, int i)
			throws LeSelectException {
		value = rs.getBoolean(i + 1);
		isNull = rs.wasNull();
	}

	@Override
	public int getType() {
		return WrapperTypes.BOOLEAN;
	}

	@Override
	public String typeCode() {
		return "X";
	}

	/**
	 * Ignores isNull, so a null holder reports 0, the same as false.
	 */
	@Override
	public int intValue() throws LeSelectConversionException {
		return value ? 1 : 0;
	}

	@Override
	public double doubleValue() throws LeSelectConversionException {
		return value ? 1 : 0;
	}

	@Override
	public boolean booleanValue() throws LeSelectConversionException {
		return value;
	}

	/**
	 * Built through the double constructor, so true gives a BigDecimal equal to 1 and false one
	 * equal to 0, both with scale 0.
	 */
	@Override
	public BigDecimal decimalValue() throws LeSelectConversionException {
		if (isNull)
			return null;
		return new BigDecimal(value ? 1d : 0d);
	}

	/**
	 * String.valueOf yields the text true or false.
	 */
	@Override
	public String stringValue() throws LeSelectConversionException {
		if (isNull)
			return null;
		return String.valueOf(value);
	}

	@Override
	public Timestamp timestampValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.BIT, LeSelectTypes.TIMESTAMP);
	}

	@Override
	public Date dateValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.BIT, LeSelectTypes.DATE);
	}

	@Override
	public Time timeValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.BIT, LeSelectTypes.TIME);
	}

	@Override
	public InputStream binaryValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.BIT, LeSelectTypes.LONGVARBINARY);
	}

	@Override
	public Blob blobValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.BIT, LeSelectTypes.BLOB);
	}
}
