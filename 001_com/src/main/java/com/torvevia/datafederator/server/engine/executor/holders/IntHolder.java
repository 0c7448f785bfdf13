/*
 * Holds one int column value in a primitive field, with isNull marking SQL NULL. It converts to
 * double, boolean, BigDecimal and string, and throws with INTEGER as the source type for temporal,
 * binary and blob requests. None of the accessors checks isNull, so a null holder reads as 0
 * everywhere.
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

public class IntHolder extends ValueHolder {

	/**
	 * A null value is kept as 0 with isNull set.
	 */
	public int value;

	@Override
	public ValueHolder createHolder() {
		return new IntHolder();
	}

	/**
	 * A DoubleHolder source is truncated by the cast in its intValue, so 9.99 gives 9. A
	 * DecimalHolder source goes through BigDecimal.intValue and gives 0 when its value is null.
	 */
	@Override
	public void setFrom(ValueHolder vh) throws LeSelectException {
		// 9 is the type of a NullHolder
		if (vh.getType() == WrapperTypes.NULL) {
			value = 0;
			isNull = true;
		} else {
			value = vh.intValue();
			isNull = vh.isNull;
		}
	}

	/**
	 * The index i is shifted by one, so i = 0 reads column 1. isNull comes from wasNull right
	 * after getInt.
	 */
	@Override
	public void readFrom(ConnectorResultSet rs, int i)
			throws LeSelectException {
		value = rs.getInt(i + 1);
		isNull = rs.wasNull();
	}

	@Override
	public int getType() {
		return WrapperTypes.INTEGER;
	}

	@Override
	public String typeCode() {
		return "I";
	}

	@Override
	public int intValue() throws LeSelectConversionException {
		return value;
	}

	/**
	 * Every int widens to double exactly.
	 */
	@Override
	public double doubleValue() throws LeSelectConversionException {
		return value;
	}

	@Override
	public boolean booleanValue() throws LeSelectConversionException {
		return value != 0;
	}

	/**
	 * new BigDecimal(int) has scale 0, so 42 becomes 42 with no fraction digits. A null holder
	 * yields 0 here, not null.
	 */
	@Override
	public BigDecimal decimalValue() throws LeSelectConversionException {
		return new BigDecimal(value);
	}

	@Override
	public String stringValue() throws LeSelectConversionException {
		return String.valueOf(value);
	}

	@Override
	public Timestamp timestampValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.INTEGER, LeSelectTypes.TIMESTAMP);
	}

	@Override
	public Date dateValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.INTEGER, LeSelectTypes.DATE);
	}

	@Override
	public Time timeValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.INTEGER, LeSelectTypes.TIME);
	}

	@Override
	public InputStream binaryValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.INTEGER, LeSelectTypes.LONGVARBINARY);
	}

	@Override
	public Blob blobValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.INTEGER, LeSelectTypes.BLOB);
	}
}
