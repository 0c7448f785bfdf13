/*
 * Holds a JDBC Blob within the value-holder scheme. setFrom copies another holder's blob, or
 * clears it when that holder has the NULL wrapper type. binaryValue exposes the blob as a stream
 * and turns a SQLException into a ConversionException to BINARY, with the cause attached.
 * getHumanReadable passes null to the base.
 */
package com.torvevia.datafederator.server.util.typeconversions;

import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

public class BlobHolder extends ValueHolder
{
   public Blob value;
   
   public ValueHolder createHolder()
   {
      return new BlobHolder();
   }
   
   public void setFrom(ValueHolder vh) throws ConversionException
   {
      // type 9 is the null type
      if (vh.getType() == WrapperTypes.NULL){
         value = null;
         isNull = true;
      }
      else {
         value = vh.blobValue();
         isNull = vh.isNull;
      }
   }
   
   public int getType()
   {
      return WrapperTypes.BLOB;
   }
   public String typeCode()
   {
      return "BL" ;
   }

   public InputStream binaryValue() throws ConversionException
   {
      try
      {
         // When no blob is held, the result is a null stream rather than an exception.
         if (value == null)
            return null;
         return value.getBinaryStream();
      }
      catch (SQLException e)
      {
         // 5 is the binary type
         ConversionException c = new ConversionException(getType(), WrapperTypes.BINARY, getHumanReadable());
         // Keeps the SQLException as the cause, so the underlying JDBC failure stays visible in
         // the trace.
         c.initCause(e);
         throw c;
      }
   };
   public Blob blobValue() throws ConversionException{return value;};
   
   /**
    * Blob values can't be shown in a human readable form
    * therefore getHumanReadable always returns null.
    */
   public final Object getHumanReadable()
   {
      return super.getHumanReadable(null);
   }
}
