/*
 * Extends the Oracle 8 translator with Oracle 9i literal forms for timestamps, dates, times and
 * strings, built from the java.sql toString formats. In each method the null flag is checked
 * before the value is read, so a null value object is never touched when the flag is set.
 */
package com.torvevia.datafederator.wrappers.Jdbc;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.Common.Translator;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class Oracle9iCapabilities extends Oracle8Capabilities
{
	public Oracle9iCapabilities(TranslationContext translationContext, Translator functionTranslator) throws WrapperException
	{
		super(translationContext, functionTranslator);
	}

	public String timestampString(Timestamp value, boolean isNull) throws WrapperException
	{
		// The NULL is cast so it keeps a timestamp type, unlike the bare NULL returned by the date
		// and time methods.
		if (isNull)
			return "cast(NULL as timestamp)";
		return "timestamp '" + value.toString() + "'";
	}

	public String dateToString(Date value, boolean isNull) throws WrapperException
	{
		if (isNull)
			return "NULL";
		return "date '" + value.toString() + "'";
	}

	public String timeToString(Time value, boolean isNull) throws WrapperException
	{
		if (isNull)
			return "NULL";
		// Time.toString gives hh:mm:ss, which matches the HH24:MI:SS mask, so 13:05:00 becomes
		// TO_TIMESTAMP('13:05:00','HH24:MI:SS').
		return "TO_TIMESTAMP('" + value.toString() + "','HH24:MI:SS')";
	}

	public String stringToString(String value, boolean isNull) throws WrapperException
	{
		if (isNull)
			return "NULL";
		else
		{
			String theString = super.stringToString(value, isNull);
			// useUnicodeStrings is inherited state; when it is set, the whole literal built by the
			// base class is wrapped in UNISTR.
			if (useUnicodeStrings)
				return "UNISTR(" + theString + ")";
			else
				return theString;
		}
	}
}
