/*
 * Represents a value of the null wrapper type. The constructor marks the holder null, setFrom
 * ignores its source, and each conversion accessor returns a neutral result instead of throwing
 * like the ValueHolder defaults. Primitive accessors give 0 or false and object accessors give
 * null, so a caller reading this holder as any type gets an absent value rather than a
 * ConversionException.
 */
package com.torvevia.datafederator.server.util.typeconversions;

import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * A null JDBC unspecified type holder
 */
public class NullHolder extends ValueHolder {

	public NullHolder() {
        // Set here because the ValueHolder constructor runs first and leaves isNull false.
        isNull = true;
    }

    public ValueHolder createHolder() {
        return new NullHolder();
    }
    
    /**
     * Keeps the holder unchanged whatever the source, so it stays null after a copy.
     */
    public void setFrom(ValueHolder vh) {
    }
 
    public int getType(){
        // null type
        return WrapperTypes.NULL;
    }
    
    public String typeCode() {
    	return NULL_TYPE_CODE;
    }
    
    public int intValue() throws ConversionException {
        return 0;
    }

    public double doubleValue() throws ConversionException {
        return 0;
    }

    public boolean booleanValue() throws ConversionException {
        return false;
    }

    @Override
    public BigDecimal decimalValue() throws ConversionException {
    	return null;
    }
    
    public String stringValue() throws ConversionException {
        return null;
    }

    public Timestamp timestampValue() throws ConversionException {
        return null;
    }
    
    public Date dateValue() throws ConversionException {
        return null;
    }
    
    public Time timeValue() throws ConversionException {
        return null;
    }
    
	public InputStream binaryValue() throws ConversionException {
        return null;
	}

	@Override
	public Blob blobValue() throws ConversionException {
		return null;
	}
	
	public Object getHumanReadable() {
		// Passing null yields "NULL" while isNull holds, as the constructor leaves it; after
		// setNull(false) this would return null.
		return super.getHumanReadable(null);
	}
}
