/*
 * Holds a java.sql.Time and converts it to text or to a Timestamp. Requests for other types fall
 * through to the ValueHolder defaults, which throw ConversionException. setFrom fills the holder
 * by asking any source for its timeValue, so only sources that implement it, such as string,
 * timestamp and time holders, can be copied in.
 */
package com.torvevia.datafederator.server.util.typeconversions;

import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.sql.Time;
import java.sql.Timestamp;

/**
 * A time value holder
 */
public class TimeHolder extends ValueHolder {

    public Time value;
    
    public TimeHolder() {
    }

    public void setValue(Time d) {
        value = d;
    }
    
    public Time getValue() {
        return value;
    }
    
    public ValueHolder createHolder() {
        return new TimeHolder();
    }
    
     public void setFrom(ValueHolder vh) throws ConversionException {
        // 9 is the null type
        if (vh.getType() == WrapperTypes.NULL) {
            value = null;
            isNull = true;
        }
        else {
            value = vh.timeValue();
            // isNull is copied, not derived, so a source that has a value but is marked null stays
            // marked.
            isNull = vh.isNull;
        }
    }
    
    public int getType(){
        // time type
        return WrapperTypes.TIME;
    }   
    
    public String typeCode(){
    	return TIME_TYPE_CODE;
    }

    public String stringValue() throws ConversionException {
        if (value != null) {
            return value.toString();
        }
        return null;
    }
    
    public Timestamp timestampValue() throws ConversionException {
        if (value != null) {
            // Built from the same epoch milliseconds, so the date part is whatever day those
            // milliseconds fall on.
            return new Timestamp(value.getTime());
        }
        return null;
    }
    
    public Time timeValue() throws ConversionException {
        return value;
    }
    
    public Object getHumanReadable() {
		// Shows hh:mm:ss text; super replaces it with "NULL" when isNull is set.
		return super.getHumanReadable(value != null ? value.toString() : null);
	}
}
