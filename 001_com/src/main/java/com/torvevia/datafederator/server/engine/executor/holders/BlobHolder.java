/*
 * Holds one column value as a java.sql.Blob, read from a result set or converted from another
 * holder. blobValue returns the Blob as is, and binaryValue opens its binary stream, so a BLOB can
 * feed a BinaryHolder through setFrom. All other accessors throw a LeSelectConversionException
 * with BLOB as the source type.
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
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

public class BlobHolder extends ValueHolder {

	/**
	 * Null after setFrom's null branch or when the result set returns no Blob; binaryValue checks
	 * for this before touching it.
	 */
	public Blob value;

	@Override
	public ValueHolder createHolder() {
		return new BlobHolder();
	}

	/**
	 * Apart from a source of the null type, the source must answer blobValue. BinaryHolder and the
	 * numeric, boolean and date holders all throw there, so the copy fails for them.
	 */
	@Override
	public void setFrom(ValueHolder vh) throws LeSelectException {
		// 9 is the type of a NullHolder
		if (vh.getType() == WrapperTypes.NULL) {
			value = null;
			isNull = true;
		} else {
			value = vh.blobValue();
			isNull = vh.isNull;
		}
	}

	/**
	 * The index i is shifted by one, so i = 0 reads column 1. wasNull is queried after getBlob,
	 * following the JDBC pattern where it reports on the most recent read.
	 */
	@Override
	public void readFrom(ConnectorResultSet rs, int i) throws LeSelectException {
		value = rs.getBlob(i + 1);
		isNull = rs.wasNull();
	}

	@Override
	public int getType() {
		return WrapperTypes.BLOB;
	}

	@Override
	public String typeCode() {
		return "BL";
	}

	@Override
	public int intValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.BLOB, LeSelectTypes.INTEGER);
	}

	@Override
	public double doubleValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.BLOB, LeSelectTypes.DOUBLE);
	}

	@Override
	public boolean booleanValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.BLOB, LeSelectTypes.BIT);
	}

	@Override
	public BigDecimal decimalValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.BLOB, LeSelectTypes.DECIMAL);
	}

	@Override
	public String stringValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.BLOB, LeSelectTypes.VARCHAR);
	}

	@Override
	public Timestamp timestampValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.BLOB, LeSelectTypes.TIMESTAMP);
	}

	@Override
	public Date dateValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.BLOB, LeSelectTypes.DATE);
	}

	@Override
	public Time timeValue() throws LeSelectConversionException {
		throw new LeSelectConversionException(LeSelectTypes.BLOB, LeSelectTypes.TIME);
	}

	/**
	 * A null Blob yields null without calling getBinaryStream. An SQLException from the Blob is
	 * reported as a BLOB-to-LONGVARBINARY conversion exception, which matches the type of
	 * exception the other accessors throw.
	 */
	@Override
	public InputStream binaryValue() throws LeSelectConversionException {
		
		try{
				if (value==null){
					return null;
				}
				else
				{
					return value.getBinaryStream();
				}
		}catch(SQLException e){
			throw new LeSelectConversionException(LeSelectTypes.BLOB, LeSelectTypes.LONGVARBINARY);
		}
		
	}

	@Override
	public Blob blobValue() throws LeSelectConversionException {
		return value;
	}
}
