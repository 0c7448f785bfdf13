/*
 * Boolean value holder. setFrom takes the other holder's booleanValue, or stores false with isNull
 * set for the NULL type. Conversions map true to 1 or 1.0 and false to 0. The decimal and string
 * conversions return null when isNull is set, while the int and double conversions do not check
 * it.
 */
package com.torvevia.datafederator.server.util.typeconversions;

import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.math.BigDecimal;

public class BooleanHolder extends ValueHolder
{
   public boolean value;
   
   public ValueHolder createHolder()
   {
      return new BooleanHolder();
   }
   
   public void setFrom(ValueHolder vh) throws ConversionException
   {
      // type 9 is the null type
      if (vh.getType() == WrapperTypes.NULL){
         value = false;
         isNull = true;
      }
      else {
         value = vh.booleanValue();
         isNull = vh.isNull;
      }
   }
   
   public int getType()
   {
      return WrapperTypes.BOOLEAN;
   }
   public String typeCode()
   {
      return "X" ;
   }
  
   public int intValue() throws ConversionException {return value ? 1 : 0;}    
   public double doubleValue() throws ConversionException {return value?1.0:0.0;}    
   public boolean booleanValue() throws ConversionException {return value;}
   /**
    * new BigDecimal(1.0) built from a double has scale 0, so true gives 1 and not 1.0.
    */
   public BigDecimal decimalValue() throws ConversionException {if (isNull) return null;else return new BigDecimal(value?1.0:0.0);}
   public String stringValue() throws ConversionException {if (isNull) return null;else return String.valueOf(value);}
   

   public Object getHumanReadable()
   {
      
      return super.getHumanReadable(String.valueOf(value));
      
   }
}
