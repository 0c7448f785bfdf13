/*
 * Holds a java.sql.Timestamp and hands it out as text, as itself, or split into a Date or a Time
 * through TimestampHelper. Numeric and boolean requests throw through the ValueHolder defaults.
 * setFrom takes any source holder's timestampValue. A StringHolder source is therefore parsed by
 * its JDBC-then-US-short-date rule, while a null-typed source just clears value and sets isNull.
 */
package com.torvevia.datafederator.server.util.typeconversions;

import com.torvevia.datafederator.server.util.TimestampHelper;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * A timestamp value holder
 */
public class TimestampHolder extends ValueHolder {

    public Timestamp value;
    
    public TimestampHolder() {
    }

    public void setValue(Timestamp t) {
        value = t;
    }
    
    public Timestamp getValue() {
        return value;
    }
    
    public ValueHolder createHolder() {
        return new TimestampHolder();
    }
    
     public void setFrom(ValueHolder vh) throws ConversionException {
        // 9 is the null type
        if (vh.getType() == WrapperTypes.NULL) {
            value = null;
            isNull = true;
        }
        else {
            value = vh.timestampValue();
            // The flag comes from the source, not from whether the converted value is null.
            isNull = vh.isNull;
        }
    }
    
    public int getType(){
        // timestamp type
        return WrapperTypes.TIMESTAMP;
    }
    
    public String typeCode(){
   		return TIMESTAMP_TYPE_CODE;
    }

    public String stringValue() throws ConversionException {
        if (value != null) {
            // Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.fffffffff form, keeping at least
            // one fraction digit.
            return value.toString();
        }
        return null;
    }

    public Timestamp timestampValue() throws ConversionException {
        return value;
    }

    public Date dateValue() throws ConversionException {
        if (value != null) {
            return TimestampHelper.toDate(value);
        }
        return null;
    }
    
    public Time timeValue() throws ConversionException {
        if (value != null) {
            return TimestampHelper.toTime(value);
        }
        return null;
    }
    
    public Object getHumanReadable() {
		// The timestamp is wrapped even when it is null; super substitutes "NULL" when isNull is
		// set.
		return super.getHumanReadable(new LocalizableDate(value));
    }
    
    
}
