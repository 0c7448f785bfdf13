/*
 * Localizable exception whose text is produced later by MessageHelper from a component, a message
 * key and arguments. The type-pair constructor uses VALUE_CONVERSION_EXCEPTION with the value and
 * both type names when a value is given. Otherwise it uses CONVERSION_EXCEPTION with only the type
 * names. getLocalizedMessage uses the locale set through setLocale and falls back to the client
 * default locale.
 */
package com.torvevia.datafederator.server.util.typeconversions;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.common.MessageHelper;
import com.torvevia.datafederator.common.i18n.Localizable;
import com.torvevia.datafederator.server.util.Constants;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;

public class ConversionException extends Exception implements Localizable
{
   static final Component COMPONENT = new Component(ConversionException.class.getPackage(), "typeconversions");
   
   private Component component;
   private String messageKey;
   private Object[] arguments;
   private Locale locale;
	
   public ConversionException(int fromType, int toType, Object value)
   {
      this.component = COMPONENT;
      if(value != null){
         this.messageKey = "VALUE_CONVERSION_EXCEPTION";
         // Argument order is value, source type name, then target type name; the message text must
         // match this order.
         this.arguments = new Object[]{value, WrapperTypes.typeName(fromType), WrapperTypes.typeName(toType)};
      } else {
         this.messageKey = "CONVERSION_EXCEPTION";
         this.arguments = new Object[]{WrapperTypes.typeName(fromType), WrapperTypes.typeName(toType)};
      }
      this.locale = null;
   }
   
   /**
    * This constructor leaves the locale unset, so the client default locale is used until
    * setLocale is called.
    */
   public ConversionException(Component component,
                              String messageKey,
                              Object[] arguments)
   {
      this.component = component;
      this.messageKey = messageKey;
      this.arguments = arguments;
   }

   public void setLocale(Locale locale)
   {
      this.locale = locale;
   }
   
   public String getLocalizedMessage()
   {
      if (locale != null)
         return MessageHelper.format(component, locale, messageKey, arguments);
      
      return MessageHelper.format(component, Constants.CLIENT_DEFAULT_LOCALE, messageKey, arguments);
   }
}
