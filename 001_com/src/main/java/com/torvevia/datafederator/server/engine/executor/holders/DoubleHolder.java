/*
 * Holds one double column value in a primitive field, with isNull marking SQL NULL. It converts to
 * int, boolean, BigDecimal and string, and throws with DOUBLE as the source type for temporal,
 * binary and blob requests. None of the accessors checks isNull, so a null holder reads as 0.0 in
 * every numeric and string form.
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

public class DoubleHolder extends ValueHolder {

	/**
	 * A null value is kept as 0.0 with isNull set.
	 */
	public double value;

	@Override
	public ValueHolder createHolder() {
		return new DoubleHolder();
	}

	/**
	 * Sources are read through doubleValue. An IntHolder widens exactly and a BooleanHolder gives
	 * 1.0 or 0.0. A DecimalHolder with a null value gives 0.0, and its isNull flag is copied.
	 */
	@Override
	public void setFrom(ValueHolder vh) throws LeSelectException {
		// 9 is the type of a NullHolder
		if (vh.getType() == WrapperTypes.NULL) {
			value = 0d;
			isNull = true;
		} else {
			value = vh.doubleValue();
			isNull = vh.isNull;
		}
	}

	/**
	 * The index i is shifted by one, so i = 0 reads column 1. isNull comes from wasNull right
	 * after getDouble.
	 */
	@Override
	public void readFrom(ConnectorResultSet rs, int i)
			throws LeSelectException {
		value = rs.getDouble(i + 1);
		isNull = rs.wasNull();
	}

	@Override
	public int getType() {
		return WrapperTypes.DOUBLE;
	}

	@Override
	public String typeCode() {
		return "D";
	}

	/**
	 * The cast truncates toward zero, so 3.7 gives 3 and -3.7 gives -3. NaN becomes 0, and
	 * out-of-range values clamp to Integer.MIN_VALUE or Integer.MAX_VALUE.
	 */
	@Override
	public int intValue() throws LeSelectConversionException {
		return (int) value;
	}

	@Override
	public double doubleValue() throws LeSelectConversionException {
		return value;
	}

	@Override
	public boolean booleanValue() throws LeSelectConversionException {
		return value != 0.0d;
	}

	/**
	 * Going through Double.toString uses the shortest decimal form, so 0.1 becomes exactly 0.1
	 * rather than the long binary expansion that new BigDecimal(0.1) gives.
	 */
	@Override
	public BigDecimal decimalValue() throws LeSelectConversionException {
		return new BigDecimal(Double.toString(value));
	}

	/**
	 * For a null holder this prints 0.0, since the flag is not consulted.
	 */
	@Override
	public String stringValue() throws LeSelectConversionException {
		return String.valueOf(value);
	}

	@Override
	public Timestamp timestampValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.DOUBLE, LeSelectTypes.TIMESTAMP);
	}

	@Override
	public Date dateValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.DOUBLE, LeSelectTypes.DATE);
	}

	@Override
	public Time timeValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.DOUBLE, LeSelectTypes.TIME);
	}

	@Override
	public InputStream binaryValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.DOUBLE, LeSelectTypes.LONGVARBINARY);
	}

	@Override
	public Blob blobValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.DOUBLE, LeSelectTypes.BLOB);
	}
}
