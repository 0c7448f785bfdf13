/*
 * Base type for typed values moved between wrapper types. Each subclass stores one Java value,
 * reports its wrapper type and short type code, and overrides only the accessors it can serve. Any
 * accessor that is not overridden throws a ConversionException built from the holder's type, the
 * requested type and getHumanReadable, so an unsupported conversion fails instead of returning a
 * default. createValueHolder maps a wrapper type constant to a fresh holder, and setFrom on that
 * holder then copies a value from another holder through the matching accessor.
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
 * A generic value holder
 */
public abstract class ValueHolder {
	
	/**
	 * maximum length of atomic value displayed
	 */
	public static final int MAX_HUMAN_READABLE = 64;

	/**
	 * Codes returned by the subclasses' typeCode; "D", "DE" and "DA" share a first letter, so
	 * codes must be compared as whole strings, not by prefix.
	 */
	static final String NULL_TYPE_CODE = "N";
    static final String BOOLEAN_TYPE_CODE = "X";
    static final String INT_TYPE_CODE = "I";
    static final String DOUBLE_TYPE_CODE = "D";
    static final String DECIMAL_TYPE_CODE = "DE";
    static final String STRING_TYPE_CODE = "S";
    static final String DATE_TYPE_CODE = "DA";
    static final String TIME_TYPE_CODE = "TI";
    static final String TIMESTAMP_TYPE_CODE = "T";
    static final String BINARY_TYPE_CODE = "B";
    static final String BLOB_TYPE_CODE = "BL";
	
    /**
     * Public so that holders copy it directly in setFrom; it is tracked separately from whether a
     * subclass's value field is null.
     */
    public boolean isNull;
    /**
     * Starts true for every new holder; setEmpty restores it after the public field has been
     * cleared.
     */
    public boolean empty = true;
    
    public ValueHolder() {
        // Subclasses that stand for null, like NullHolder, set isNull again in their own
        // constructors after this one runs.
        isNull = false;
    }
    
    /**
     * Returns a new blank holder of the same concrete type, so a caller gets a copy target without
     * switching on the type.
     */
    public abstract ValueHolder createHolder();
    
    /**
     * Implementations replace this holder's value with the source converted to their own type, and
     * throw when the source cannot supply that type.
     */
    public abstract void setFrom(ValueHolder vh) throws ConversionException;
    
    public abstract int getType();
    
    public abstract String typeCode();
	
	/**
	 * @return human readable representation of the ValueHolder, or null
	 */
	public abstract Object getHumanReadable();
    
    /**
     * Returns "NULL" while isNull is set, whatever value is passed; otherwise it returns value as
     * given, which may itself be null.
     */
    protected Object getHumanReadable(Object value){
    	if(isNull) {
    		return "NULL";
    	} else {
    		return value;
    	}
    }
    
    // The second argument of ConversionException is the requested target type code.
    public int intValue() throws ConversionException {
    	throw new ConversionException(getType(), WrapperTypes.INTEGER, getHumanReadable());
    }

    public double doubleValue() throws ConversionException {
    	throw new ConversionException(getType(), WrapperTypes.DOUBLE, getHumanReadable());
    }

    public boolean booleanValue() throws ConversionException {
    	throw new ConversionException(getType(), WrapperTypes.BOOLEAN, getHumanReadable());
    }

    public BigDecimal decimalValue() throws ConversionException {
    	throw new ConversionException(getType(), WrapperTypes.DECIMAL, getHumanReadable());
    }
    
    public String stringValue() throws ConversionException {
    	throw new ConversionException(getType(), WrapperTypes.STRING, getHumanReadable());
    }

    public Timestamp timestampValue() throws ConversionException  {
    	throw new ConversionException(getType(), WrapperTypes.TIMESTAMP, getHumanReadable());
    }
    
    public Date dateValue() throws ConversionException  {
    	throw new ConversionException(getType(), WrapperTypes.DATE, getHumanReadable());
    }
    
    public Time timeValue() throws ConversionException  {
    	throw new ConversionException(getType(), WrapperTypes.TIME, getHumanReadable());
    }
    
    public InputStream binaryValue() throws ConversionException  {
        throw new ConversionException(getType(), WrapperTypes.BINARY, getHumanReadable());
    }

	public Blob blobValue() throws ConversionException {
		throw new ConversionException(getType(), WrapperTypes.BLOB, getHumanReadable());
	}
    
    public void setNull(boolean value) {
        isNull = value;
    }
    
    public static ValueHolder createValueHolder(int type) throws CreateException {
        
        // Each listed wrapper type constant yields a new holder with empty true and isNull false,
        // except NULL, whose holder starts with isNull true. Any other number throws a
        // CreateException carrying that number.
        switch(type) {
        case WrapperTypes.BOOLEAN:
            return new BooleanHolder();
        case WrapperTypes.INTEGER:
            return new IntHolder();
        case WrapperTypes.DOUBLE:
            return new DoubleHolder();
        case WrapperTypes.DECIMAL:
            return new DecimalHolder();
        case WrapperTypes.STRING:
            return new StringHolder();
        case WrapperTypes.TIMESTAMP:
            return new TimestampHolder();
        case WrapperTypes.DATE:
            return new DateHolder();
        case WrapperTypes.TIME:
            return new TimeHolder();
        case WrapperTypes.NULL:
            return new NullHolder();
        case WrapperTypes.BINARY:
            return new BinaryHolder();
        case WrapperTypes.BLOB:
        	return new BlobHolder();
        default:
            throw new CreateException(type);
        }
    }
    
    /**
     * @return empty
     */
    public final boolean isEmpty() {
    	return empty;
    }

	/**
	 * Set the flag empty to true
	 */
	public final void setEmpty() {
		this.empty = true;
	}

}
