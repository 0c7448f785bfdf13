/*
 * Holds a text value and parses it on demand into numbers, booleans, decimals and JDBC date and
 * time types. setFrom copies a source's stringValue, or clears the value for a null-typed source.
 * Each accessor first returns a neutral result (0, false or null) when value is null. Parse
 * failures are rethrown as ConversionException naming string as the source type, the requested
 * target type and a shortened readable form, with the parse error attached as the cause.
 */
package com.torvevia.datafederator.server.util.typeconversions;

import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * A String value holder
 */
public class StringHolder extends ValueHolder {
    
    /**
     * Public, so it can be set directly; null means absent and makes every accessor return its
     * neutral result.
     */
    public String value;
    
    public StringHolder() {
    }

    public ValueHolder createHolder() {
        return new StringHolder();
    }
    
     public void setFrom(ValueHolder vh) throws ConversionException {
        // 9 is the null type
        if (vh.getType() == WrapperTypes.NULL) {
            value = null;
            isNull = true;
        }
        else {
            value = vh.stringValue();
            // The null flag is copied from the source rather than derived from value, so a source
            // marked null keeps that mark even when it supplies text.
            isNull = vh.isNull;
        }
    }
 
     public int getType(){
        // string type
        return WrapperTypes.STRING;
    }
     
     public String typeCode(){
    	return STRING_TYPE_CODE;
    }
    
    public int intValue() throws ConversionException {
    	if (value == null) {
    		return 0;
    	}
    	BigDecimal bd = null;
    	try {
			// Parsing goes through decimalValue, so "1 234" becomes 1234; a failure there is
			// rethrown with INTEGER as the target and the original parse error as the cause.
			bd = decimalValue();
		} catch(ConversionException e) {
			ConversionException c = new ConversionException(getType(), WrapperTypes.INTEGER, getHumanReadable());
			c.initCause(e.getCause());
	    	throw c;
		}
    	
    	try {
			// BigDecimal.intValue drops the fraction, so "12.9" gives 12, and keeps only the low
			// 32 bits of values beyond the int range.
			return bd.intValue();
    	}catch(NumberFormatException e){
    		ConversionException c = new ConversionException(getType(), WrapperTypes.INTEGER, getHumanReadable());
    		c.initCause(e);
    		throw c;
    	}
    }

    public double doubleValue() throws ConversionException {
    	if (value == null) {
    		return 0.;
    	}
    	try {    		
    		// Only the ends are trimmed, so " 2.5 " gives 2.5, but "1 000" throws here although
    		// decimalValue accepts it.
    		return Double.valueOf(value.trim()).doubleValue(); 
    	}catch(NumberFormatException e){
    		ConversionException c = new ConversionException(getType(), WrapperTypes.DOUBLE, getHumanReadable());
    		c.initCause(e);
    		throw c;
    	}
    }

    public boolean booleanValue() throws ConversionException {
    	if (value == null) {
    		return false;
    	}
        // An empty string throws at once; text made only of blanks trims to empty, matches no
        // token and throws at the end.
        if(value.length() == 0) {
        	throw new ConversionException(getType(), WrapperTypes.BOOLEAN, getHumanReadable()); 
        }
        else if(value.trim().equalsIgnoreCase("F")) {
        	return false;
        }
        else if(value.trim().equalsIgnoreCase("FALSE")) {
        	return false;
        }
        else if(value.trim().equalsIgnoreCase("0")) {
        	return false;
        }
        else if(value.trim().equalsIgnoreCase("T")) {
        	return true;
        }
        else if(value.trim().equalsIgnoreCase("TRUE")) {
        	return true;
        }
        else if(value.trim().equalsIgnoreCase("1")) {
        	return true;
        }
        throw new ConversionException(getType(), WrapperTypes.BOOLEAN, getHumanReadable());
    }

    @Override
    public BigDecimal decimalValue() throws ConversionException {
    	if (value == null) {
    		return null;
    	}
    	// remove all blanks so that values with blanks parse:
    	// leading/trailing blanks, e.g. " 123 456",
    	// and multiple inner blanks, e.g. " 123  456 " or "1 000  000".
    	
    	String stringValue = value.replaceAll("\\p{Blank}", "");
    	
    	BigDecimal bd = null;
    	try {
    		// \p{Blank} covers only spaces and tabs; what remains must be a BigDecimal literal
    		// such as "-1.5E3", otherwise the parse exception becomes the cause of a DECIMAL
    		// ConversionException.
    		bd = new BigDecimal(stringValue);
    	}catch(Exception e) {
    		ConversionException c = new ConversionException(getType(), WrapperTypes.DECIMAL, getHumanReadable());
    		c.initCause(e);
			throw c;
    	}
    	return bd;
    }

    public String stringValue() throws ConversionException {
        return value;
    }

    public Timestamp timestampValue() throws ConversionException {
        if (value == null) {
            return null;
        }
        try {
            // Tries the JDBC escape form year-month-day hours:minutes:seconds with an optional
            // fraction first; on failure it falls back to the US short date style
            // (month/day/year), parsed leniently so out-of-range fields roll over, giving midnight
            // of that day in the default time zone.
            return Timestamp.valueOf(value.trim());
        }
        catch (java.lang.IllegalArgumentException e1) {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
            dateFormat.setLenient(true);
            try {
                return new Timestamp(dateFormat.parse(value.trim()).getTime());
            }
            catch (ParseException e) {
                ConversionException c = new ConversionException(getType(), WrapperTypes.TIMESTAMP, getHumanReadable());
                c.initCause(e);
				throw c;
            }
        }
    }
    
    public Date dateValue() throws ConversionException {
    	if (value == null) {
            return null;
        }
        try {
            // Uses the same two-step parse as timestampValue: the year-month-day escape form
            // first, then the lenient US short date style.
            return Date.valueOf(value.trim());
        }
        catch (java.lang.IllegalArgumentException e1) {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
            dateFormat.setLenient(true);
            try {
                return new Date(dateFormat.parse(value.trim()).getTime());
            }
            catch (ParseException e) {
                ConversionException c = new ConversionException(getType(), WrapperTypes.DATE, getHumanReadable());
                c.initCause(e);
				throw c;
            }
        }
    }

    public Time timeValue() throws ConversionException {
        if (value == null) {
            return null;
        }
        try {
            // Expects hours:minutes:seconds; the fallback parser is date-style, so it accepts only
            // month/day/year text, and the resulting Time carries that day's midnight instant.
            return Time.valueOf(value.trim());
        }
        catch (java.lang.IllegalArgumentException e1) {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
            dateFormat.setLenient(true);
            try {
                return new Time(dateFormat.parse(value.trim()).getTime());
            }
            catch (ParseException e) {
                ConversionException c = new ConversionException(getType(), WrapperTypes.TIME, getHumanReadable());
                c.initCause(e);
				throw c;
            }
        }
    }
  
    public Object getHumanReadable() {
    	// Strings longer than MAX_HUMAN_READABLE (64) characters are not shown: super then returns
    	// "NULL" if isNull is set, otherwise null. A string of exactly 64 characters is still
    	// shown in full.
    	if (value == null || value.length() <= MAX_HUMAN_READABLE) {
    		return super.getHumanReadable(value);
    	} else {
    		return super.getHumanReadable(null);
    	}
    }    
}
