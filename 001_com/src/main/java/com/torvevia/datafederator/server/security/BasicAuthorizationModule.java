/*
 * Decides access from a fixed list of users and their catalogs read from install parameters. Only
 * catalog-access actions are checked against it; every other action is allowed. The overloads that
 * take silent and options flags ignore them and return the three-argument result.
 */
package com.torvevia.datafederator.server.security;

import com.torvevia.datafederator.server.legacycore.AuthorizationException;
import com.torvevia.datafederator.server.legacycore.AuthorizationModule;
import com.torvevia.datafederator.server.legacycore.DBAction;

import java.util.Map;
import java.util.StringTokenizer;

public class BasicAuthorizationModule implements AuthorizationModule
{
  private static final String P_PROVIDER_ACCESS_RIGHTS = 
    "com.torvevia.datafederator.server.security.accessRights";

  @Override
  public boolean isAllowed(String authorizationId, DBAction action, String objectName)
  {
    String actionName = action.getName();
    // Non-catalog actions return true without reading the access-rights list.
    if (!(actionName.equals(DBAction.ACCESS_CATALOG.getName())))
    {
      return true;
    }
    // format: user:catalog1,catalog2;user2:catalog3
    String input = SecurityManagerInstallParameters.getInstance().getString(
          P_PROVIDER_ACCESS_RIGHTS);
    
    // Example: with "u1:sales,hr;u2:ops", user u2 asking for catalog ops returns true, while u2
    // asking for sales finds no match and reaches false. A user may appear in more than one entry,
    // and each of those entries is checked.
    StringTokenizer st = new StringTokenizer(input, ";");
    while (st.hasMoreElements()) 
    {
      String userCatalogs = st.nextElement().toString();
      StringTokenizer uCatalogs = new StringTokenizer(userCatalogs, ":");
      String userName = uCatalogs.nextElement().toString();
      
      if (!authorizationId.equals(userName)) {
        continue;
      }
      
      String catalogs = uCatalogs.nextElement().toString();
      StringTokenizer cats = new StringTokenizer(catalogs, ",");
      while (cats.hasMoreElements()) 
      {
        String catlogName = cats.nextElement().toString();
        // Catalog names must match exactly, including case.
        if (catlogName.equals(objectName)) {
          return true;
        } 
      }
    }
    return false;
  }


  @Override
  public Boolean isAllowed(String authorizationId, DBAction action, String objectName, 
      boolean silent)
  {
    return isAllowed(authorizationId, action, objectName);
  }
  
  @Override
  public Boolean isAllowed(String authorizationId, DBAction action, 
      String objectName,
      Map<String, String> options,
      boolean silent)
  {
    return isAllowed(authorizationId, action, objectName);
  }


  @Override
  public boolean isAdmin(String authorizationId) throws AuthorizationException
  {
    // Only the single built-in system administrator name counts as admin.
    return authorizationId.equals(BasicAuthenticationModule.SYSADMIN_USER);
  }
  
  
}
