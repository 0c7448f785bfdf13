package com.torvevia.datafederator.server.legacycore;

import java.util.Map;

/**
 * Pluggable grant checks. The overloads with canBeNull return a Boolean rather than a boolean, so
 * callers must be ready to unbox a possibly null result.
 */
public interface AuthorizationModule {

   /**
    * To check user's grant on a resource to perform an action
    *
    * @param theUserName user name
    * @param theAction action
    * @param theResourceName resource name
    * @return true if authorized, false otherwise
    */
   public boolean isAllowed(String theUserName, DBAction theAction, String theResourceName)
      throws AuthorizationException;

   /**
    * To check user's grant on a resource to perform an action
    *
    * @param theUserName user name
    * @param theAction action
    * @param theResourceName resource name
    * @param canBeNull true if resource in question can be null
    * @return true if authorized, false otherwise
    */
   public Boolean isAllowed(
      String theUserName,
      DBAction theAction,
      String theResourceName,
      boolean canBeNull) throws AuthorizationException;

   /**
    * To check user's grant on a resource to perform an action
    *
    * @param theUserName user name
    * @param theAction action
    * @param theResourceName resource name
    * @param theResourceParams parameters associated with theResourceName
    * @param canBeNull true if resource in question can be null
    * @return true if authorized, false otherwise
    */
   public Boolean isAllowed(
      String theUserName,
      DBAction theAction,
      String theResourceName,
      Map<String, String> theResourceParams,
      boolean canBeNull) throws AuthorizationException;

   /**
    * To test if a user is administrator
    *
    * @param theUserName user name
    * @return true if admin, false otherwise
    */
   public boolean isAdmin(String theUserName) throws AuthorizationException;

}
