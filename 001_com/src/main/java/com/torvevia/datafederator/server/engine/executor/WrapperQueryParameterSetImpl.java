/*
 * Adapts an array of engine value holders to the wrapper parameter-set interface, so wrappers read
 * query parameters by position, starting at 1. Each typed getter reads the holder at position no
 * minus one and rethrows a LeSelectConversionException as an SQLException with the same message,
 * while getType, size and isNull pass straight through without conversion.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryParameterSet;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Parameters for parametric query
 * 
 */
public class WrapperQueryParameterSetImpl implements WrapperQueryParameterSet {
	/**
	 * Holders in parameter order, kept by reference, so later changes to a holder's value are seen
	 * by the getters.
	 */
	ValueHolder[] values;

	/** Creates a new provider for given value holders */
	public WrapperQueryParameterSetImpl(ValueHolder[] values) {
		this.values = values;
	}

	/* wrapper api methods */
	public int getType(int no) {
		// Positions start at 1: no = 1 reads values[0], and no = 0 or no greater than size() falls
		// outside the array.
		return values[no - 1].getType();
	}

	public int size() {
		return values.length;
	}

	public int intValue(int no) throws SQLException {
		try {
			return values[no - 1].intValue();
		}
		catch(LeSelectConversionException e) {
			// Only the message is carried over; the conversion exception is not attached as the
			// cause.
			throw new SQLException(e.getMessage());
		}
	}
	
	public double doubleValue(int no) throws SQLException {
		try {
			return values[no - 1].doubleValue();
		}
		catch(LeSelectConversionException e) {
			throw new SQLException(e.getMessage());
		}
	}

	public boolean booleanValue(int no) throws SQLException {
		try {
			return values[no - 1].booleanValue();
		}
		catch(LeSelectConversionException e) {
			throw new SQLException(e.getMessage());
		}
	}

	public BigDecimal decimalValue(int no) throws SQLException {
		try {
			return values[no - 1].decimalValue();
		}
		catch(LeSelectConversionException e) {
			throw new SQLException(e.getMessage());
		}
	}
	
	public String stringValue(int no) throws SQLException {
		try {
			return values[no - 1].stringValue();
		}
		catch(LeSelectConversionException e) {
			throw new SQLException(e.getMessage());
		}
	}

	public Timestamp timestampValue(int no) throws SQLException {
		try {
			return values[no - 1].timestampValue();
		}
		catch(LeSelectConversionException e) {
			throw new SQLException(e.getMessage());
		}
	}

	public Date dateValue(int no) throws SQLException {
		try {
			return values[no - 1].dateValue();
		}
		catch(LeSelectConversionException e) {
			throw new SQLException(e.getMessage());
		}
	}
	
	public Time timeValue(int no) throws SQLException {
		try {
			return values[no - 1].timeValue();
		}
		catch(LeSelectConversionException e) {
			throw new SQLException(e.getMessage());
		}
	}

	public InputStream binaryValue(int no) throws SQLException {
		try {
			return values[no - 1].binaryValue();
		}
		catch(LeSelectConversionException e) {
			throw new SQLException(e.getMessage());
		}
	}

	public boolean isNull(int no) {
		// Reads the holder's isNull flag directly, so no conversion runs and no SQLException is
		// thrown.
		return values[no - 1].isNull;
	}
}
