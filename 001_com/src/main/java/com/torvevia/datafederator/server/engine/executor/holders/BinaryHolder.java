/*
 * Holds one binary column value as an InputStream. The value is filled either from a result set
 * row by readFrom or by converting another holder through setFrom. Only binaryValue gives the
 * stream back, and every other typed accessor throws a LeSelectConversionException with
 * LONGVARBINARY as the source type. The holder stores the stream reference as given and does not
 * read or copy it, so whoever consumes it later reads from that same stream.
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

public class BinaryHolder extends ValueHolder {

	/**
	 * Null after setFrom's null branch; readFrom stores whatever reference the result set returns,
	 * which may also be null.
	 */
	public InputStream value;

	@Override
	public ValueHolder createHolder() {
		return new BinaryHolder();
	}

	/**
	 * A source reporting the null type is handled without calling any of its accessors. Any other
	 * source must supply a stream through binaryValue, so passing an IntHolder, for example,
	 * throws because IntHolder.binaryValue rejects the conversion.
	 */
	@Override
	public void setFrom(ValueHolder vh) throws LeSelectException {
		// 9 is the type of a NullHolder
		if (vh.getType() == WrapperTypes.NULL) {
			value = null;
			isNull = true;
		} 
		else {
			value = vh.binaryValue();
			isNull = vh.isNull;
		}
	}

	/**
	 * The index i is shifted by one, so i = 0 reads column 1. isNull comes from wasNull called
	 * after the get, following the JDBC pattern where it reports on the most recent read.
	 */
	@Override
	public void readFrom(ConnectorResultSet rs, int i)
			throws LeSelectException {
		value = rs.getBinaryStream(i+1);
		isNull = rs.wasNull();
	}
	

	@Override
	public int getType() {
		return WrapperTypes.BINARY;
	}

	@Override
	public String typeCode() {
		return "B";
	}

	@Override
	public int intValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.LONGVARBINARY, LeSelectTypes.INTEGER);
	}

	@Override
	public double doubleValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.LONGVARBINARY, LeSelectTypes.DOUBLE);
	}

	@Override
	public boolean booleanValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.LONGVARBINARY, LeSelectTypes.BIT);
	}

	@Override
	public BigDecimal decimalValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.LONGVARBINARY, LeSelectTypes.DECIMAL);
	}

	@Override
	public String stringValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.LONGVARBINARY, LeSelectTypes.VARCHAR);	
	}

	@Override
	public Timestamp timestampValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.LONGVARBINARY, LeSelectTypes.TIMESTAMP);
	}

	@Override
	public Date dateValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.LONGVARBINARY, LeSelectTypes.DATE);
	}

	@Override
	public Time timeValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.LONGVARBINARY, LeSelectTypes.TIME);
	}

	/**
	 * The one accessor that succeeds; it hands back the held stream itself, or null.
	 */
	@Override
	public InputStream binaryValue() throws LeSelectConversionException {
		return value;
	}

	@Override
	public Blob blobValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.LONGVARBINARY, LeSelectTypes.BLOB);
	}
}
