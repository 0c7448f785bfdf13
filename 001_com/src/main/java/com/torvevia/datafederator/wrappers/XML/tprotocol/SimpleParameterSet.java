/*
 * Parameter set backed by an array of strings and read by 1-based index. Only stringValue and
 * isNull consult the array, while the other typed accessors, size and getType return fixed
 * defaults.
 */
package com.torvevia.datafederator.wrappers.XML.tprotocol;

import com.torvevia.datafederator.spi.wrapper.WrapperQueryParameterSet;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

public class SimpleParameterSet implements WrapperQueryParameterSet{
	private String[] valueMap;
	
	public SimpleParameterSet(String[] valueMap){
		this.valueMap = valueMap;
	}
	
	public InputStream binaryValue(int index) throws SQLException {
		return null;
	}

	public boolean booleanValue(int index) throws SQLException {
		return false;
	}

	public Date dateValue(int index) throws SQLException {
		return null;
	}

	public BigDecimal decimalValue(int index) throws SQLException {
		return null;
	}

	public double doubleValue(int index) throws SQLException {
		return 0;
	}

	public int getType(int index) {
		return 0;
	}

	public int intValue(int index) throws SQLException {
		return 0;
	}

	/**
	 * Reports 0 whatever the array length, so callers cannot learn the count from size().
	 */
	public int size() {
		return 0;
	}

	/**
	 * Index 1 reads valueMap[0]; an index outside 1 to the array length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String stringValue(int index) throws SQLException {
		return valueMap[index-1];
	}

	public Time timeValue(int index) throws SQLException {
		return null;
	}

	public Timestamp timestampValue(int index) throws SQLException {
		return null;
	}

	/**
	 * A parameter is null exactly when its array slot is null.
	 */
	public boolean isNull(int index) {
		return valueMap[index-1]==null;
	}

}
