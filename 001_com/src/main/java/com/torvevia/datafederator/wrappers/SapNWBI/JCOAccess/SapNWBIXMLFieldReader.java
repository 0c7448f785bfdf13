package com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperExceptionHelper;
import com.sap.tracelog.TraceLog;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.util.Map;

/**
 * Reads typed field values from a map of field aliases and a map of values keyed by alias.
 */

public class SapNWBIXMLFieldReader implements FieldReader
{
    /**
     * Maps a caller's field name to the alias used as key in fieldValues.
     */
    private Map<String, String> fieldAliases;
    /**
     * Values keyed by alias, not by field name; a missing entry reads as an empty string.
     */
    private Map<String, String> fieldValues;

    /**
     * Both maps are kept as given, so later changes to them are seen by this reader.
     */
    public SapNWBIXMLFieldReader(Map<String, String> pFieldAliases, Map<String, String> pFieldValues)
    {
        fieldAliases = pFieldAliases;
        fieldValues = pFieldValues;
    }

    public String getString(String fieldName) throws WrapperException
    {
        return doGetString(fieldName);
    }

    public BigDecimal getBigDecimal(String fieldName) throws WrapperException
    {
        // An empty value gives 0 with a trace, not a parse error.
        String text = doGetString(fieldName);
        BigDecimal result;
        
        if (text.length() == 0)
        {
            String msg = "Empty decimal in field " + fieldName + ". Return 0 instead";
            TraceLog.S(msg);
            return new BigDecimal(0);
        }
        else if (text.charAt(text.length() - 1) == '-')
        {
            // A trailing minus is read as a sign, so the value is parsed without it and then
            // negated; the cut drops the minus and any space before it, so "12.5 -" gives -12.5.
            text = text.substring(0, text.length()-1).trim();
            result = new BigDecimal(text);
            result = result.negate();
            
        }
        else
        {
            result = new BigDecimal(text);
        }
        
        return result;
    }

    /**
     * An empty value gives 0.0; any other text goes to Double.parseDouble and may throw
     * NumberFormatException.
     */
    public double getDouble(String fieldName) throws WrapperException
    {
        String text = doGetString(fieldName);
        double value;

        if (text.length() == 0)
        {
            String msg = "Empty double in field " + fieldName + ". Return 0 instead";
            TraceLog.S(msg);
            value = 0;
        }
        else
        {
            value = Double.parseDouble(text);
        }
        return value;
    }

    /**
     * Reads the field as a string and converts it to a Date.
     *
     * @param fieldName
     * @return Date, or null for a too short value or "0000-00-00"
     * @throws WrapperException
     */
    public java.sql.Date getDate(String fieldName) throws WrapperException
    {
        // Trimmed before the length check, so padding spaces do not count toward the 10 characters
        // of yyyy-mm-dd.
        String dateAsString = doGetString(fieldName).trim();

        if (dateAsString.length() < 10)
        {
            // All fields with a date type should have minimum 10 characters
            String msg = "Date field not enough long for field " + fieldName + ". "
                    + "String value is " + dateAsString + ". Return null instead";
            TraceLog.Warning(msg);
            return null;
        }
        else
        {
            Date date;
            // The all-zero date has no Date value and is returned as null.
            if("0000-00-00".equals(dateAsString))
            {
                date=null;
            }
            else
            {
                date=Date.valueOf(dateAsString);
            }
            // Exception may be thrown (IllegalArgumentException)
            return date;
        }
    }

    /**
     * An empty value gives 0; any other text may throw NumberFormatException.
     */
    public int getInt(String fieldName) throws WrapperException
    {
        String sValue = doGetString(fieldName);
        int iValue;

        if (sValue.length() == 0)
        {
            String msg = "Empty int in field " + fieldName + ". Return 0 instead";
            TraceLog.S(msg);
            iValue = 0;
        }
        else if (sValue.charAt(sValue.length() - 1) == '-')
        {
            // a trailing minus sign marks a negative value
            iValue = Integer.parseInt("-" + sValue.substring(0, sValue.length() - 1).trim());
        }
        else
        {
            iValue = Integer.parseInt(sValue);
        }
        return iValue;
    }

    public Time getTime(String fieldName) throws WrapperException
    {
        // Trimmed before the check against the 8 characters of hh:mm:ss; a shorter value gives
        // midnight, not null.
        String stringValue = doGetString(fieldName).trim();

        if (stringValue.length() < 8)
        {
            // All fields with a time type should have minimum 8 characters
            String msg = "Time field not enough long for field " + fieldName + ". "
            + "String value is " + stringValue + ". Return 00:00:00 instead";
            TraceLog.Warning(msg);
            return Time.valueOf("00:00:00");
        }
        else
        {
            return Time.valueOf(stringValue);
        }
    }

    //Used by all methods
    private String doGetString(String fieldName) throws WrapperException
    {
        // The alias is looked up first; an unknown field name is reported as an internal error,
        // while a known alias with no value gives "".
        String fieldAlias = this.fieldAliases.get(fieldName);
        String fieldValue = this.fieldValues.get(fieldAlias);
        if(fieldAlias == null)
        {
            throw SapNWBIWrapperExceptionHelper.internalError("FIELD_NAME_NOT_FOUND: "+fieldName);
        }
        if (fieldValue == null)
        {
            // A missing value is returned as an empty string
            return "";
        }
        else
        {
            return fieldValue;
        }
    }
}
