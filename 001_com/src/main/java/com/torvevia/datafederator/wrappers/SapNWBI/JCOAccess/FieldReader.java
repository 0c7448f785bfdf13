/*
 * Declares typed, by-name access to field values, each getter returning the named field as a
 * string, decimal, double, date, integer or time, or throwing WrapperException.
 */
package com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess;

import com.torvevia.datafederator.spi.wrapper.WrapperException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;

public interface FieldReader {
	public String getString(String fieldName) throws WrapperException;

	public BigDecimal getBigDecimal(String fieldName) throws WrapperException;

	public double getDouble(String fieldName) throws WrapperException;

	public Date getDate(String fieldName) throws WrapperException;

	public int getInt(String fieldName) throws WrapperException;

	public Time getTime(String fieldName) throws WrapperException;
}
