/*
 * BigDecimal value holder. setFrom takes another holder's decimalValue, or clears it for the NULL
 * type. A missing value converts to 0, 0.0, false or null, depending on the target type. Strings
 * use toPlainString, so no exponent appears. The human-readable form uses toString and becomes
 * null when it is longer than MAX_HUMAN_READABLE.
 */
package com.torvevia.datafederator.server.util.typeconversions;

import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.math.BigDecimal;

public class DecimalHolder extends ValueHolder
{
   public BigDecimal value;
   
   public ValueHolder createHolder()
   {
      return new DecimalHolder();
   }
   
   public void setFrom(ValueHolder vh) throws ConversionException
   {
      // type 9 is the null type
      if (vh.getType() == WrapperTypes.NULL){
         value = null;
         isNull = true;
      }
      else {
         value = vh.decimalValue();
         isNull = vh.isNull;
      }
   }
   
   public int getType()
   {
      return WrapperTypes.DECIMAL;
   }
   public String typeCode()
   {
      return "DE" ;
   }
 
   /**
    * BigDecimal.intValue drops the fraction, so 2.9 gives 2, and it keeps only the low 32 bits of
    * larger values.
    */
   public int intValue() throws ConversionException {if (value == null) return 0; else return value.intValue();}    
   public double doubleValue() throws ConversionException {if (value == null) return 0.0; else return value.doubleValue();}    
   // a decimal value different from 0 is considered to be true
   // a value equal to 0 is considered to be false 
   public boolean booleanValue() throws ConversionException {if (value == null) return false; else return (value.intValue() != 0);}
   public BigDecimal decimalValue() throws ConversionException {return value;}
   
   public String stringValue() throws ConversionException
   {
      if (value == null) return null;
      // toPlainString avoids exponent notation, so 1E+3 is written as 1000.
      return value.toPlainString();
   }
   
   public Object getHumanReadable()
   {
     if (value == null) return super.getHumanReadable ((String)null);
     String hr = value.toString(); 
         
     // toString may use exponent notation, so this length can differ from the length of
     // stringValue's text.
     if (hr.length() <= MAX_HUMAN_READABLE)
     {
       return super.getHumanReadable (hr);
     }
     else
  	 {
  		 return super.getHumanReadable ((String)null);
  	 }
   }
}
