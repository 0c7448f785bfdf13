package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.Common.Translator;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Expression translator for OData, which writes SQL-92 typed literals such as DATE'2010-01-02'
 * instead of JDBC escapes.
 */
public class ODataCapabilities extends JdbcExpressionTranslator
{
	private static final String NULL	= "NULL";

	/**
	 * Creates the expression translator for OData.
	 * 
	 * @param translationContext
	 *        the translation context
	 * @param functionTranslator
	 *        the function translator
	 */

	public ODataCapabilities(TranslationContext translationContext,
			Translator functionTranslator) throws WrapperException
			{
		super(translationContext, "OData", functionTranslator);
			}

	/**
	 * This method returns a string representing the SQL-92 translation of a
	 * timestamp literal. The value is cut after the milliseconds.
	 * 
	 * @param value
	 *        the value of the timestamp to represent
	 * @param isNull
	 *        true if <code>null</code> has to be returned
	 * @return a string representing the SQL-92 translation of the timestamp
	 *         value
	 * 
	 * @throws WrapperException
	 */

	public String timestampString(Timestamp value, boolean isNull) throws WrapperException
	{
		if (isNull)
			return NULL;
		String ts = value.toString();
		// Cuts after the milliseconds, e.g. 2010-01-02 03:04:05.123456 becomes 2010-01-02
		// 03:04:05.123; shorter strings are kept as they are.
		if (ts.length() > 23)
			ts = value.toString().substring(0, 23);
		return "TIMESTAMP'" + ts + "'";
	}

	/**
	 * This method returns a string representing the SQL-92 translation of a
	 * date literal.
	 * 
	 * @param value
	 *        the value of the date to represent
	 * @param isNull
	 *        true if <code>null</code> has to be returned
	 * @return a string representing the SQL-92 translation of the date value
	 * 
	 * @throws WrapperException
	 */

	public String dateToString(Date value, boolean isNull) throws WrapperException
	{
		if (isNull)
			return NULL;
		return "DATE'" + value.toString() + "'";
	}

	/**
	 * This method returns a string representing the SQL-92 translation of a
	 * time literal.
	 * 
	 * @param value
	 *          the value of the time to represent
	 * @param isNull
	 *          true if <code>null</code> has to be returned
	 * @return a string representing the SQL-92 translation of the time value
	 * 
	 * @throws WrapperException
	 */
	public String timeToString(Time value, boolean isNull) throws WrapperException
	{
		if (isNull) return NULL;
		return "TIME'" + value.toString() + "'";
	}
}
