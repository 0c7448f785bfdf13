package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.wrappers.Common.Translator;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Expression translator for HDB, which writes temporal literals with TO_TIMESTAMP, TO_DATE and
 * TO_TIME instead of JDBC escapes.
 */
public class HDBCapabilities extends JdbcExpressionTranslator
{
	private static final String NULL	= "NULL";

	/**
	 * Creates the expression translator for HDB.
	 * 
	 * @param translationContext
	 *        the translation context
	 * @param functionTranslator
	 *        the function translator
	 */

	public HDBCapabilities(
			TranslationContext translationContext,
			Translator functionTranslator) throws WrapperException
			{
		super(translationContext, "HDB", functionTranslator);
			}

	/**
	 * This method returns a string representing the translation of a
	 * timestamp literal using <code>TO_TIMESTAMP</code>. The value is cut
	 * after the milliseconds.
	 * 
	 * @param value
	 *        the value of the timestamp to represent
	 * @param isNull
	 *        true if <code>null</code> has to be returned
	 * @return a string representing the translation of the timestamp
	 *         value
	 * 
	 * @throws WrapperException
	 */

	public String timestampString(
			Timestamp value,
			boolean isNull) throws WrapperException
			{
		if (isNull)
			return NULL;
		String ts = value.toString();
		// Timestamp.toString gives up to nine fraction digits; the first 23 characters keep
		// milliseconds only, e.g. 2010-01-02 03:04:05.123456789 becomes 2010-01-02 03:04:05.123,
		// matching the FF3 format. Shorter strings such as 2010-01-02 03:04:05.1 are passed
		// unchanged.
		if (ts.length() > 23)
			ts = value.toString().substring(0, 23);
		return "TO_TIMESTAMP('" + ts + "', 'YYYY-MM-DD HH24:MI:SS.FF3')";
			}

	/**
	 * This method returns a string representing the translation of a
	 * date literal using <code>TO_DATE</code>.
	 * 
	 * @param value
	 *        the value of the date to represent
	 * @param isNull
	 *        true if <code>null</code> has to be returned
	 * @return a string representing the translation of the date value
	 * 
	 * @throws WrapperException
	 */

	public String dateToString(
			Date value,
			boolean isNull) throws WrapperException
			{
		if (isNull)
			return NULL;
		return "TO_DATE('" + value.toString()	+ "', 'YYYY-MM-DD')";
			}

	/**
	 * This method returns a string representing the translation of a
	 * time literal using <code>TO_TIME</code>.
	 * 
	 * @param value
	 *          the value of the time to represent
	 * @param isNull
	 *          true if <code>null</code> has to be returned
	 * @return a string representing the translation of the time value
	 * 
	 * @throws WrapperException
	 */

	public String timeToString(
			Time value,
			boolean isNull) throws WrapperException
			{
		if (isNull)
			return NULL;
		return "TO_TIME('" + value.toString()	+ "', 'HH24:MI:SS')";
			}

	public String arithmeticToString(
			String op,
			int[] argumentTypes,
			String[] arguments)
	throws WrapperException
	{
		// "+" on two strings is translated into CONCAT
		if (op.equals("+") && argumentTypes[0] == WrapperTypes.STRING && argumentTypes[1] == WrapperTypes.STRING)
		{
			return "CONCAT" + "(" + arguments[0] + ", " + arguments[1] + ")";
		}
		else
		{
			return super.arithmeticToString(op, argumentTypes, arguments);
		}
	}

	public String stringToString(
			String value,
			boolean isNull) throws WrapperException
			{
		// Returns early so the N prefix is never put in front of NULL.
		if (isNull)
			return NULL;
		String quotedValue = super.stringToString(value, isNull);
		// With Unicode strings on, the quoted form gets an N prefix, e.g. 'abc' becomes N'abc'.
		if (super.useUnicodeStrings)
			return "N" + quotedValue;
		else
			return quotedValue;
			}


}
