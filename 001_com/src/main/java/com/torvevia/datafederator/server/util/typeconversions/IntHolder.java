/*
 * Int value holder. setFrom takes another holder's intValue, or stores 0 with isNull set for the
 * NULL type. Conversions widen to double and BigDecimal, treat any non-zero value as true, and
 * format with String.valueOf. None of them check isNull, so a null holder reads as 0.
 */
package com.torvevia.datafederator.server.util.typeconversions;

import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.math.BigDecimal;

public class IntHolder extends ValueHolder
{
   public int value;
   
   public ValueHolder createHolder()
   {
      return new IntHolder();
   }
   
   public void setFrom(ValueHolder vh) throws ConversionException
   {
      // type 9 is the null type
      if (vh.getType() == WrapperTypes.NULL){
         value = 0;
         isNull = true;
      }
      else {
         value = vh.intValue();
         isNull = vh.isNull;
      }
   }
   
   public int getType()
   {
      return WrapperTypes.INTEGER;
   }
   public String typeCode()
   {
      return "I" ;
   }
  
   public int intValue() throws ConversionException {return value;}
   public double doubleValue() throws ConversionException {return value;}
   public boolean booleanValue() throws ConversionException {return value!=0;}
   public BigDecimal decimalValue() throws ConversionException 
   {
   return new BigDecimal(value);
   }
   public String stringValue() throws ConversionException {return String.valueOf(value);}
   
   public Object getHumanReadable()
   {
      // Used with no length check, unlike the decimal and double holders.
      return super.getHumanReadable(String.valueOf(value));
   }
}
