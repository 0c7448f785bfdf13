/*
 * Holds the metadata of one column and translates its codes into wrapper and BO types. The
 * constructor stores each value and turns the optional text fields into null when they are empty.
 * It also parses the type name into SAPNWBIColumnType. getWrapperDataType maps the one-character
 * data type code and getBOType maps the column type. compareTo orders columns by position.
 */
package com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.wrappers.SapNWBI.BOObjectType;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperExceptionHelper;
import com.sap.tracelog.TraceLog;

/**
 * Represents the metadata of a SAP NW BI column
 *
 */
public class SapNWBIColumn
    implements
        Comparable<SapNWBIColumn> {

    /**
     * The constructor parses these with valueOf. Any other name throws IllegalArgumentException
     * and a null name throws NullPointerException, so no column is built with an unknown type.
     */
    public enum SAPNWBIColumnType {
        KYF, // Key Figs
        CHA, // Chars
        TIM, // Time Chars
        UNI // Units
    }

    private int position;
    private String name;
    private String description;
    private String dimension;
    private String dimensionDescription;
    private String referenceColumnName;
    /**
     * A one-character type code that only getWrapperDataType interprets.
     */
    private char nwDataType;
    private SAPNWBIColumnType nwType;
    private String defaultAggregate;
    private boolean isKeyAttribute;
    private boolean isNavigationalAttribute;
    private int size;
    private int decimals;    
	 
    public SapNWBIColumn( final int position,
            		      final String name,
            		      final String description,
            		      final String dimension,
            		      final String dimension_desc,
            		      final String ref_field,
            		      final char nwDataType,
            		      final String defaultAggregate,    		      
            		      final int size,
            		      final int decimals,
            		      final boolean isKeyAttribute,
            		      final boolean isNavigationalAttribute,
            		      final String nwType ){
        this.position = position;    	
    	this.name = name;
        // An empty string is left as null, so getters and getBODimension treat an empty value the
        // same as a missing one.
        if ( description != null && description.length() > 0 )
            this.description = description;
        if ( dimension != null && dimension.length() > 0 )
            this.dimension = dimension;
        if ( dimension_desc != null && dimension_desc.length() > 0 )
            this.dimensionDescription = dimension_desc;
        if ( ref_field != null && ref_field.length() > 0 )
            this.referenceColumnName = ref_field;
        this.nwDataType = nwDataType;
        this.nwType = SAPNWBIColumnType.valueOf( nwType );
        if ( defaultAggregate != null && defaultAggregate.length() > 0)
            this.defaultAggregate = defaultAggregate;
        this.size = size;
        this.decimals = decimals;        
        this.isKeyAttribute = isKeyAttribute;
        this.isNavigationalAttribute = isNavigationalAttribute;
    }
    
    public int getPosition(){
        return position;
    }
    
    public String getName() {
        return name;
    }
    
    public String getDescription() {
        return description;
    }

    public String getDimension() {
        return dimension;
    }

    public String getDimensionDescription() {
        return dimensionDescription;
    }

    /**
     * The fallback goes from dimension description to dimension to column name. Because the
     * constructor stores empty strings as null, an empty description falls through to the next
     * choice.
     */
    public String getBODimension()
    {
        if ( dimensionDescription != null )
            return dimensionDescription;
        else if ( dimension != null )
            return dimension;
        return name;
    }
    
    public String getReferenceColumnName() {
        return referenceColumnName;
    }

    /**
     * @return the wrapper data type code for the SAP BW data type of this column
     */
    public int getWrapperDataType() {
		switch (nwDataType) {
		case 'C':
		case 'G':
			return WrapperTypes.STRING;
		case 'N':
			// A size below 10 means at most nine digits, which fits an integer. For example size 8
			// gives INTEGER and size 12 gives DECIMAL.
			return size < 10 ? WrapperTypes.INTEGER : WrapperTypes.DECIMAL;
		case 'I':
		case 'S':
		case 'B':
			return WrapperTypes.INTEGER;
		case 'P':
			return WrapperTypes.DECIMAL;
		case 'D':
			return WrapperTypes.DATE;
		case 'T':
			return WrapperTypes.TIME;
		case 'F':
			return WrapperTypes.DOUBLE;
		// An unknown code is logged and yields NULL instead of throwing, so callers must handle a
		// NULL type.
		default:
			TraceLog.Error("Returning NULL type because of unknown SAP BW type: "
					+ this.nwDataType);
			return WrapperTypes.NULL;
		}
	}

    public char getNWBIDataType() {
        return nwDataType;
    }

    public SAPNWBIColumnType getSAPNWBIType()
    {
        return nwType;        
    }

    public String getDefaultAggregate()
    {
        return defaultAggregate;
    }
    
    /**
     * @return the type of the column as mapped to BO types
     * @throws WrapperException
     */
    public BOObjectType getBOType()
            throws WrapperException
    {
    	// Each of the four current constants has its own case. The default is reached only by a
    	// constant added without one, and nwType is never null because valueOf never returns null.
    	switch (this.nwType) {
    	case KYF:
    		return BOObjectType.MEASURE;
    	case CHA:
    		return BOObjectType.DIMENSION;
    	case TIM:
    		return BOObjectType.DIMENSION;    		
    	case UNI:
    		return BOObjectType.DIMENSION;
    	default:
    		throw SapNWBIWrapperExceptionHelper.internalError("Unknown BOObjectType: " + this.nwType);
    	}
    }
    
    public int getSize() {
    	return size;
    }

    public int getDecimals() {
    	return decimals;
    }    

    public boolean isKeyAttribute()
    {
    	return isKeyAttribute;
    }
    
    public boolean isNavigationalAttribute() {
        return isNavigationalAttribute;
    }
    
    @Override
    public String toString() {
        return name;
    }

    @Override
    public int compareTo(SapNWBIColumn c)
    {
        // The result is negative when this column has the lower position, so sorting puts columns
        // in ascending position order.
        return getPosition() - c.getPosition();
    }
}
