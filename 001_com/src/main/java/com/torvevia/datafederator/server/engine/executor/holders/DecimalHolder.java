/*
 * Holds one BigDecimal column value and converts it to numeric, boolean and string forms.
 * Temporal, binary and blob requests throw with DECIMAL as the source type. Unlike the primitive
 * holders, null shows in the field itself, and each numeric accessor substitutes 0, 0.0 or false
 * when it is null.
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

public class DecimalHolder extends ValueHolder {

	public BigDecimal value;

	@Override
	public ValueHolder createHolder() {
		return new DecimalHolder();
	}

	/**
	 * Other sources supply their decimal form. An IntHolder holding 5 gives 5, and a BooleanHolder
	 * gives 1 or 0, or null when it is null.
	 */
	@Override
	public void setFrom(ValueHolder vh) throws LeSelectException {
		// 9 is the type of a NullHolder
		if (vh.getType() == WrapperTypes.NULL) {
			value = null;
			isNull = true;
		} else {
			value = vh.decimalValue();
			isNull = vh.isNull;
		}
	}

	/**
	 * isNull is also set when a null reference comes back without wasNull reporting it, so after a
	 * read a null value and isNull always agree.
	 */
	@Override
	public void readFrom(ConnectorResultSet rs, int i)
			throws LeSelectException {
		value = rs.getBigDecimal(i + 1);
		isNull = rs.wasNull() || value == null;
	}

	@Override
	public int getType() {
		return WrapperTypes.DECIMAL;
	}

	@Override
	public String typeCode() {
		return "DE";
	}

	/**
	 * BigDecimal.intValue drops the fraction, so 7.9 becomes 7.
	 */
	@Override
	public int intValue() throws LeSelectConversionException {
		if (value == null)
			return 0;
		else
			return value.intValue();
	}

	@Override
	public double doubleValue() throws LeSelectConversionException {
		if (value == null)
			return 0d;
		else
			return value.doubleValue();
	}

	/**
	 * Compares the truncated integer part, taken through intValue, with zero.
	 */
	@Override
	public boolean booleanValue() throws LeSelectConversionException {
		if (value == null)
			return false;
		else
			return value.intValue() != 0;
	}

	@Override
	public BigDecimal decimalValue() throws LeSelectConversionException {
		return value;
	}

	/**
	 * toPlainString avoids exponent notation. An unscaled value of 12 with scale -3 prints as
	 * 12000, where toString would give 1.2E+4.
	 */
	@Override
	public String stringValue() throws LeSelectConversionException {
		return value == null ? null : value.toPlainString();
	}

	@Override
	public Timestamp timestampValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.DECIMAL, LeSelectTypes.TIMESTAMP);
	}

	@Override
	public Date dateValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.DECIMAL, LeSelectTypes.DATE);
	}

	@Override
	public Time timeValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.DECIMAL, LeSelectTypes.TIME);
	}

	@Override
	public InputStream binaryValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.DECIMAL, LeSelectTypes.LONGVARBINARY);
	}

	@Override
	public Blob blobValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.DECIMAL, LeSelectTypes.BLOB);
	}
}
