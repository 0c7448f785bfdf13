package com.torvevia.datafederator.server.util.typeconversions;

import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.io.InputStream;

/**
 * Holds a binary stream value; type 5, code "B".
 */
public class BinaryHolder extends ValueHolder
{
   public InputStream value;
   
   public ValueHolder createHolder()
   {
      return new BinaryHolder();
   }
   
   public void setFrom(ValueHolder vh) throws ConversionException
   {
      // type 9 is the null type
      if (vh.getType() == WrapperTypes.NULL){
         value = null;
         isNull = true;
      }
      else {
         value = vh.binaryValue();
         isNull = vh.isNull;
      }
   }
   
   public int getType()
   {
      return WrapperTypes.BINARY;
   }
   public String typeCode()
   {
      return "B" ;
   }

   public InputStream binaryValue() throws ConversionException {return value;};
   
   /**
    * Binary values can't be shown in a human readable form
    * therefore getHumanReadable always returns null.
    */
   public final Object getHumanReadable()
   {
      return super.getHumanReadable(null);
   }
}
