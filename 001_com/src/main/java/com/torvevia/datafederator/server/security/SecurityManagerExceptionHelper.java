package com.torvevia.datafederator.server.security;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.server.legacycore.AuthorizationException;
import com.torvevia.datafederator.server.legacycore.DBAction;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Builds the exceptions raised by the security package, all tagged with the securitymanager
 * component so their message keys resolve against it.
 */
class SecurityManagerExceptionHelper
{
  
   /** The component of the security manager. */
   final static Component COMPONENT = new Component(SecurityManagerExceptionHelper.class.getPackage(), "securitymanager");
    
   /**
    * Not referenced by the factory methods shown here.
    */
   static final String AUTHENTICATION_FAILED="AUTHENTICATION_FAILED";

    /**
    * The authentication or authorization provider class was not found.
    *
    * @param className The name of the class to instantiate.
    * @return The newly created LeSelectException reflecting this exception.
    */
   static LeSelectException providerNotFound(String className)
   {
      // The key and class name become the message code and its single argument.
      return new LeSelectException(COMPONENT, "PROVIDER_NOT_FOUND", className);
   }


   /**
    * The provider class could not be instantiated.
    *
    * @param className The name of the class to instantiate.
    * @return The newly created LeSelectException reflecting this exception.
    */
   static LeSelectException couldNotInstantiateClass(String className)
   {
      return new LeSelectException(COMPONENT, "COULD_NOT_INSTANTIATE_CLASS", className);
   }


   /**
    * The provider class could not be accessed.
    *
    * @param className The name of the class which the system has not been allowed access to.
    * @return The newly created LeSelectException reflecting this exception.
    */
   static LeSelectException illegalAccessInstantiatingClass(String className)
   {
      return new LeSelectException(COMPONENT, "ILLEGAL_ACCESS_INSTANTIATING_CLASS", className);
   }


   /**
    * This comes from the SecurityManager.
    * 
    * @return The newly created InvalidAuthentication exception.
    */
   static InvalidAuthentication authenticationFailed() {
      // Unlike the other factories, this exception carries no component or message key.
      return new InvalidAuthentication();
   }

   /**
    * This comes from the SecurityManager.
    * 
    * @param action Unknown action.
    * @return The newly created AuthorizationException reflecting this exception.
    */
   static AuthorizationException unknownAction(DBAction action)
   {
      // Thrown to callers as a LeSelectException from checkAuthorization, so callers need to catch
      // the subtype to tell it apart.
      return new AuthorizationException(COMPONENT, "UNKNOWN_ACTION", new Object[] {action});
   }


   /**
    * This comes from the SecurityManager.
    * 
    * @param user user without administration rights
    * @return The newly created LeSelectException reflecting this exception.
    */
   public static LeSelectException insufficientPrivileges(String user)
   {
      return new LeSelectException(COMPONENT, "INSUFFICIENT_PRIVILEGES", new Object[] {user});
   }
   
}
