/*
 * Double value holder. setFrom takes another holder's doubleValue, or stores 0.0 with isNull set
 * for the NULL type. Conversions cast to int, treat any non-zero value as true, and build decimals
 * from the Double.toString text. The human-readable form becomes null when its text exceeds
 * MAX_HUMAN_READABLE.
 */
package com.torvevia.datafederator.server.util.typeconversions;

import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.math.BigDecimal;

public class DoubleHolder extends ValueHolder
{
   public double value;
   
   public ValueHolder createHolder()
   {
      return new DoubleHolder();
   }
   
   public void setFrom(ValueHolder vh) throws ConversionException
   {
      // type 9 is the null type
      if (vh.getType() == WrapperTypes.NULL){
         value = 0.0;
         isNull = true;
      }
      else {
         value = vh.doubleValue();
         isNull = vh.isNull;
      }
   }
   
   public int getType()
   {
      return WrapperTypes.DOUBLE;
   }
   public String typeCode()
   {
      return "D" ;
   }
   
   /**
    * The cast truncates toward zero: 2.7 gives 2, -2.7 gives -2, and NaN gives 0.
    */
   public int intValue() throws ConversionException {return (int)value;}
   public double doubleValue() throws ConversionException {return value;}
   public boolean booleanValue() throws ConversionException {return value!=0;}
   public BigDecimal decimalValue() throws ConversionException 
   {
   // Building from the string keeps the short decimal form, so 0.1 becomes 0.1 rather than the
   // exact binary expansion.
   BigDecimal bd=new BigDecimal(Double.toString(value)); 
   return bd;
   }
   public String stringValue() throws ConversionException {return String.valueOf(value);}
   
   public Object getHumanReadable()
   {
      String hr = String.valueOf(value); 
      
      if (hr.length() <= MAX_HUMAN_READABLE)
      {
        return super.getHumanReadable(hr);
      }
      else
	  {
		 return super.getHumanReadable((String)null);
	  }   
   }
}
