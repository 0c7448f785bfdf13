package com.torvevia.datafederator.server.params;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * A helper class for exceptions thrown in the
 * <code>com.torvevia.datafederator.server.params</code> package.
 */

class ParametersExceptionHelper
{
   /** Parameters exceptions component. */

   static final Component COMPONENT =
         new Component(ParametersExceptionHelper.class.getPackage(),
               "parameters");

   /**
    * Return a <code>LeSelectException</code> that can be raised when a
    * parameter is read_only
    * 
    * @param parameterKey
    *           Logical parameter key
    * @return A LeSelectException
    */

   static LeSelectException parameterReadOnly(String parameterKey)
   {
      // The string is a message key resolved through COMPONENT; the remaining arguments fill its
      // placeholders.
      return new LeSelectException(COMPONENT, "PARAMETER_READ_ONLY",
            parameterKey);
   }

   /**
    * Return a <code>LeSelectException</code> that can be raised when a
    * parameter is of bad type
    * 
    * @param parameterKey
    * @param badType
    * @return A LeSelectException
    */
   static LeSelectException parameterBadType(String parameterKey, String badType)
   {
      // Arguments are positional: key first, then the expected type name; changing the order
      // breaks the message text.
      return new LeSelectException(COMPONENT, "PARAMETER_BAD_TYPE",
            new String[]
                  { parameterKey, badType });
   }

   /**
    * Return a <code>LeSelectException</code> that can be raised when a
    * parameter can't be converted
    * 
    * @param parameterKey
    * @param value
    * @param targetType
    * @return A LeSelectException
    */
   static LeSelectException parameterCannotConvert(String parameterKey,
         String value, String targetType)
   {
      // Arguments are positional: key, rejected value, target type name.
      return new LeSelectException(COMPONENT, "PARAMETER_CANNOT_CONVERT",
            new String[]
                  { parameterKey, value, targetType });
   }

   /**
    * Return a <code>LeSelectException</code> that can be raised when a
    * parameter is invalid
    * 
    * @param parameterKey
    * @param value
    * @return A LeSelectException
    */
   static LeSelectException parameterInvalidValue(String parameterKey,
         String value)
   {
      // The value may be null when the input itself was null, as in the semi-join null check.
      return new LeSelectException(COMPONENT, "PARAMETER_INVALID_VALUE",
            new String[]
                  { parameterKey, value });
   }

   /**
    * Return a <code>LeSelectException</code> that can be raised when a class
    * can't be instantiated
    * 
    * @param factoryName
    * @return A LeSelectException
    */

   static LeSelectException couldNotInstantiateClass(String factoryName)
   {
      // The factory name is the only message argument.
      return new LeSelectException(COMPONENT, "COULD_NOT_INSTANTIATE_CLASS",
            factoryName);
   }

   /**
    * Return a <code>LeSelectException</code> that can be raised when an access
    * error occurs instantiating a class
    * 
    * @param factoryName
    * @return A LeSelectException
    */

   static LeSelectException illegalAccessInstantiatingClass(String factoryName)
   {
      // The factory name is the only message argument.
      return new LeSelectException(COMPONENT,
            "ILLEGAL_ACCESS_INSTANTIATING_CLASS", factoryName);
   }

}
