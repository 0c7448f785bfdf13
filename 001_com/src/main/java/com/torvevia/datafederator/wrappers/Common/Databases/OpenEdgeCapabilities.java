/*
 * Turns literal values and arithmetic operators into OpenEdge SQL text, overriding the JDBC
 * translator where OpenEdge needs different syntax and delegating to the superclass otherwise.
 * Each literal method first checks the isNull flag and emits a typed CAST of NULL, so the null
 * still carries a type. Non-null dates, times and timestamps are quoted from their JDBC string
 * form.
 */
package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.Common.Translator;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class OpenEdgeCapabilities 
       extends JdbcExpressionTranslator
{
	/**
	 * Translator dedicated per database.
	 */
	public OpenEdgeCapabilities(
			TranslationContext context,
			Translator functionTranslator
		       ) throws WrapperException
	{
		super(context, "OPENEDGE", functionTranslator);
	}

	public String decimalToString(BigDecimal value, boolean isNull)
		throws WrapperException
	{
		if (isNull) {
			// Multiplying the integer null by 1.0 gives it a non-integer numeric type where a
			// decimal is expected.
			return "cast(NULL as integer)*1.0";
		}
		// BigDecimal.equals also compares scale, so only a zero with scale 1 such as 0.0 takes
		// this branch; 0 or 0.00 fall through to toString.
		if (value.equals(new BigDecimal("0.0"))) {
			// zero is written as a plain integer literal
			return "0";
		}
		return value.toString();    		
	}

	public String doubleToString(double value, boolean isNull)
        throws WrapperException
	{
		if (isNull) {
			return "cast(NULL as double precision)";
		}
		// Also true for -0.0, which is therefore written as 0 as well.
		if (value == 0.0) {
			// zero is written as a plain integer literal
			return "0";
		}
		// Very large or small magnitudes come out in Java's exponent form, e.g. 1.0E10.
		return Double.toString(value);
	}

	public String intToString(int value, boolean isNull)
		throws WrapperException
	{
		if (isNull) {
			return "cast(NULL as integer)";
		}
		return super.intToString(value, isNull);
	}

	public String stringToString(String value, boolean isNull)
		throws WrapperException
	{
		if (isNull) {
			return "cast(NULL as varchar)";
		}
        return super.stringToString(value, isNull);
	}

    public String dateToString(Date value, boolean isNull)
	throws WrapperException
    {
        if (isNull) {
            return "cast(NULL as date)";
        }
        else {
            // Date.toString yields yyyy-mm-dd, which holds no quote character, so no escaping is
            // needed.
            return "'" + value.toString() + "'";
        }
    }
    
    public String nullToString() {
        // A null of unknown type is typed as varchar.
        return "cast(NULL as varchar)";
    }
    
    public String timestampString(Timestamp value, boolean isNull)
	throws WrapperException
    {
        if (isNull) {
            return "cast(NULL as timestamp)";
        }
        else {
            return "'" + value.toString() + "'";
        }        
    }

    public String timeToString(Time value, boolean isNull)
	throws WrapperException
    {
        if (isNull) {
            return "cast(NULL as time)";
        }
        else {
            return "'" + value.toString() + "'";
        }        
    }

    public String arithmeticToString(String op, int[] argumentTypes, String[] arguments)
	throws WrapperException
    {
        // a ^ b becomes POWER(a, b); this case and the MOD case read exactly the first two
        // arguments.
        if (op.equals("^")) {
            return "POWER(" + arguments[0] + ", " + arguments[1] + ")";
        }
        if (op.equals("%")) {
            return "MOD(" +arguments[0] + ", " + arguments[1] + ")";
        }
        if (op.equals("//")) { // integer division is translated as a plain division
        	// Rewritten to "/" and delegated, so the superclass renders it as ordinary division.
        	return super.arithmeticToString("/", argumentTypes, arguments);            
        }
        
        return super.arithmeticToString(op, argumentTypes, arguments);
    }

}
