/*
 * Writes dates, times and timestamps as SAP typed literals (DATE'…', TIME'…', TIMESTAMP'…') and
 * writes every null of these types as a bare NULL. All other translations are left to the generic
 * database translator.
 */
package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.Common.Translator;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class SapERPCapabilities 
       extends DatabaseExpressionTranslator 
{

	private static final String NULL = "NULL";

	public SapERPCapabilities(
			TranslationContext context,
			Translator functionTranslator
		       ) 
	throws WrapperException
	{
		super(context, "SAP", functionTranslator);
	}

	public String timestampString(Timestamp value, boolean isNull)
        throws WrapperException
    {
        if (isNull) {
            return NULL;
        }
        String ts = value.toString();
        // Timestamp.toString gives up to nine fractional digits; cutting at 23 characters keeps
        // yyyy-mm-dd hh:mm:ss.fff, that is milliseconds, while shorter forms such as one ending in
        // .0 pass unchanged.
        if (ts.length() > 23) {
        	ts = value.toString().substring(0, 23);
        }
        return "TIMESTAMP'" + ts  + "'";
    }

    public String dateToString(Date value, boolean isNull)
        throws WrapperException
    {
        if (isNull) {
        	return NULL;
        }
        else {
            return "DATE'" + value.toString() + "'";
        }
    }

    public String timeToString(Time value, boolean isNull)
        throws WrapperException
    {
        if (isNull) {
            return NULL;
        }
        else {
            return "TIME'" + value.toString() + "'";
        }        
    }

}
