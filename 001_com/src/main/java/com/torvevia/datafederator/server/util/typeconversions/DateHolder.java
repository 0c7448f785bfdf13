/*
 * Holds a java.sql.Date. setFrom copies another holder's dateValue, or clears it for the NULL
 * type. The date converts to text through Date.toString and to a Timestamp with the same
 * millisecond time, and both conversions give null when no date is held. The human-readable form
 * wraps the date in a LocalizableDate.
 */
package com.torvevia.datafederator.server.util.typeconversions;

import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.sql.Date;
import java.sql.Timestamp;

public class DateHolder extends ValueHolder
{
   public Date value;
   
   public void setValue(Date d)
   {
  	value=d;  
   }
   
   
     public Date getValue()
   {
   	return value;
   }
   
   
   public ValueHolder createHolder()
   {
      return new DateHolder();
   }
   
   public void setFrom(ValueHolder vh) throws ConversionException
   {
      // type 9 is the null type
      if (vh.getType() == WrapperTypes.NULL){
         value = null;
         isNull = true;
      }
      else {
         value = vh.dateValue();
         isNull = vh.isNull;
      }
   }
   
   public int getType()
   {
      return WrapperTypes.DATE;
   }
   public String typeCode()
   {
      return "DA" ;
   }
  
   public String stringValue() throws ConversionException
   {
   	// java.sql.Date.toString yields the yyyy-mm-dd escape form.
   	if(value!=null) return value.toString();  else  return null;
   }
   
   public Timestamp timestampValue() throws ConversionException
   {
   	if (value != null)
   		return new Timestamp(value.getTime());
   	else
   		return null;
   }
   
   
   public Date dateValue() throws ConversionException{return value;}
   
   public Object getHumanReadable()
   {
      return super.getHumanReadable(new LocalizableDate(value));
   }
}
