package com.torvevia.datafederator.server.security;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.core.WrapperSession;
import com.torvevia.datafederator.server.core.connectionmanager.ConnectionManager;
import com.torvevia.datafederator.server.legacycore.AuthenticationModule;
import com.torvevia.datafederator.server.legacycore.AuthorizationModule;
import com.torvevia.datafederator.server.legacycore.DBAction;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.legacycore.User;
import com.torvevia.datafederator.server.wrappermanager.WrapperInfo;
import com.torvevia.datafederator.server.wrappermanager.WrapperManager;
import com.torvevia.datafederator.server.wrappermanager.WrapperObserver;
import com.sap.tracelog.AdminLog;
import com.sap.tracelog.TraceLog;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * The SecurityManager is a singleton module which handles authentication and authorization.
 */
public class SecurityManager implements WrapperObserver
{
   /**
    * The Module parameter of the module providing authentication.
    */
   private final static String P_PROVIDER_AUTHENTICATION = "core.authentication.provider";

   /**
    * The Module parameter of the module providing authorization.
    */
   private final static String P_PROVIDER_AUTHORIZATION = "core.authorization.provider";
   
   /** The name of the cookie for security purpose. */
   private static final String SECURITY_COOKIE_NAME = "security";

   /** the connection property naming the client application */
   private static final String CONNECTION_PROPERTY_APPLICATION = "application";
   
   /** the value for administration connections */
   private static final String CONNECTION_PROPERTY_APPLICATION_VALUE_DFAT = "dfat";

   /**
    * Global singleton.
    */
   private static SecurityManager theInstance;

   /**
    * The authentication module.
    */
   private AuthenticationModule authenticationModule;

   /**
    * The authorization module.
    */
   private AuthorizationModule authorizationModule;
   
   /** Wrapper Manager */
   private WrapperManager wrapperManager;


   // SINGLETON MANAGEMENT

   /**
    * Returns the singleton.
    *
    * @return The singleton.
    * @throws LeSelectException If the singleton has not yet been instantiated via createInstance().
    */
   public static SecurityManager getInstance() throws LeSelectException
   {
      // getInstance is not synchronized, so a caller racing createInstance or shutdown may see the
      // field still null and get the exception.
      if (theInstance == null)
      {
         throw new LeSelectInternalException("SecurityManager not instantiated");
      }
      return theInstance;
   }

   /**
    * Creates the singleton. Must be called once (and once only) before any call to getInstance().
    *
    * @param wm Wrapper manager.
    * @param cm Connection manager.
    * @return The newly instantiated singleton.
    * @throws LeSelectException If the singleton has already been intantiated.
    */
   public static synchronized SecurityManager createInstance(WrapperManager wm, ConnectionManager cm) throws LeSelectException
   {
      // Creating twice is refused rather than replacing the instance, so existing holders of the
      // old object never keep a module pair that differs from the current one.
      if (theInstance != null)
      {
         throw new LeSelectInternalException("SecurityManager singleton already instantiated");
      }
      // The constructor reads both providers from install parameters; if either class cannot be
      // loaded the exception leaves theInstance null and a later createInstance may retry.
      theInstance = new SecurityManager(wm);
      return theInstance;
   }


   /**
    * Sole constructor. Private as this is a singleton module.
    *
    * @param wm Wrapper manager.
    * @throws LeSelectException If there is an install problem.
    */
   private SecurityManager(WrapperManager wm) throws LeSelectException
   {
      // Get the authentication and authorization modules from the Install Parameters
      this.authenticationModule = getAuthenticationModule();
      // Authentication is built first, so a bad authentication provider fails before the
      // authorization provider is even looked up.
      this.authorizationModule  = getAuthorizationModule();
      
      // The connection manager passed to createInstance is not kept; only the wrapper manager is
      // stored.
      this.wrapperManager = wm;
   }
       

   /**
    * Authenticates the user with the given name and password by delegating to the authentication module.
    * If authentication succeeds, returns a User object.
    *
    * @param connectionProps location of authentifications information
    * @return The User associated with the authenticated user.
    * @throws InvalidAuthentication If the user could not be authenticated.
    * @throws LeSelectException If there is an install problem or a bug in the authentication module.
    */
   public synchronized User getUser(Properties connectionProps) throws InvalidAuthentication, LeSelectException
   {
      // A null user from the module means rejected credentials; the module may also throw on its
      // own.
      User user = this.authenticationModule.authenticate(connectionProps);
      
      if (user == null)
      {
         AdminLog.Error("Authentication failed: invalid credentials. Check the credentials or contact the support.");  
         throw SecurityManagerExceptionHelper.authenticationFailed();
      }
      
      // The admin check only applies when the client names itself "dfat"; any other or missing
      // application value lets a non-admin through.
      String application= connectionProps.getProperty(CONNECTION_PROPERTY_APPLICATION);
      // isAdmin is evaluated first, so the authorization module is queried for every authenticated
      // login, even non-dfat ones.
      if (!isAdmin(user)
           && CONNECTION_PROPERTY_APPLICATION_VALUE_DFAT.equals(application) )
      {
         AdminLog.Error("User '" + user.getName() + "' has no sufficient privileges to use this application. "
               + "Administrator privileges are required. "
               + "Check the privileges or contact the support.");        
         throw SecurityManagerExceptionHelper.insufficientPrivileges(user.getName());
      }
      
      return user;
   }


   /**
    * Returns the list of authenticated users, by delegating to the authentication module.
    *
    * @param currentUser User making the request.
    * @return A list of User objects. Each user contains a name.
    * @throws LeSelectException If there is an install problem or a bug in the authentication module.
    */
   public synchronized Iterator getUsers(User currentUser) throws LeSelectException
   {
      return this.authenticationModule.getUsers(currentUser);
   }


   /**
    * Delegates to the authorization module.
    *
    * @param connectionContext Connection context making the request.
    * @param action The action which the user is asking to perform.
    * @param options A series of key-value pairs representing additional arguments specific to the action.
    * @param objectReference A name which uniquely perspecfies either a LDAP base tree or a base wrappers.
    * @return True if the authorization is allowed.
    * @throws LeSelectException If there is an install problem or a bug in the authorization module.
    */
   public synchronized boolean checkAuthorization(
      ConnectionContext connectionContext, DBAction action, Map<String, String> options, String objectReference)
         throws LeSelectException
   {  	
      // Argument order differs from the public overload: objectReference comes before options
      // here. Non-silent, and an unknown object (null) maps to denial.
      Boolean ok = checkAuthorization(connectionContext, action, objectReference, options, false);
      if (ok != null)
      {
         return ok.booleanValue();
      }
      else
      {
         // unknown object
         return false;
      }
   }


   /** 
    * This method is the same as isAllowed of the authorization module with additional silent option.
    *  Throws an exception if action is unknown.
    * @param connectionContext Connection context making the request, must be already resolved
    * @param action The action which the user is asking to perform.
    * @param objectReference A name which uniquely perspecfies either a LDAP base tree or a base wrappers.
    * @param options A series of key-value pairs representing additional arguments specific to the action.
    * @param silent True causes this method to suppress the error message.
    * @return
    * True if the connectionContext can apply the the action on the given object., or null if the objectReference is unknown. In the later case the error is not displayed
    * @throws LeSelectException If there is an install problem or a bug in the authorization module or an undeclared action sent as the action parameter.
    */
   public synchronized Boolean checkAuthorization(ConnectionContext connectionContext, DBAction action, String objectReference, 
   		Map<String, String> options, boolean silent)
         throws LeSelectException
   {      
   	   // Admin?
   	if (connectionContext.isAdmin())
   	{
         // Admins bypass every other check, including the unknown-action exception below.
         TraceLog.S("Access authorized to admin user");
         return Boolean.TRUE;
   	}
   	
   	// temporary wrapper ?
   	WrapperReference wr = new WrapperReference(objectReference);  
   	// The static WrapperManager singleton is used here rather than the stored wrapperManager
   	// field; temporary wrappers are always allowed without asking any module.
   	if ( WrapperManager.getInstance().isTemporaryWrapper(wr) )
   	{
          return Boolean.TRUE;
   	}
   	
   	// Null after the checks below means the object is unknown, not denied.
   	Boolean ok;
      // Data access is handled separately, through a per-connection cookie.
      if (action == DBAction.ACCESS_CATALOG)
      {
      	 // this implies that object reference is an existing wrapper
         ok = isDataAccessGranted(connectionContext, objectReference);  
      }
      else
      {
         // All other action fall these cases,  unknown actions raise an exception
      	if (action == DBAction.CREATE_CONNECTOR ||
      		 action == DBAction.ALTER_CONNECTOR ||
      		 action == DBAction.DROP_CONNECTOR ||
      		 action == DBAction.VIEW_CONNECTOR ||
      		 action == DBAction.ALTER_PARAMETERS)
      	{
            // Only these five actions reach the authorization module; a new DBAction must be added
            // here or it raises UNKNOWN_ACTION for non-admins.
            ok = this.authorizationModule.isAllowed(connectionContext.getUser().getName(), action, 
            			objectReference, options, silent);	
      	}
      	else
      	{
            // Logged before throwing because the exception alone does not reach the admin log.
            AdminLog.Error("Unknown action '" + action + "'. Check the action or contact the support.");
            throw SecurityManagerExceptionHelper.unknownAction(action);
      	}         
      }
      	
     // Tracing only; the Boolean, including null, is returned unchanged.
     if( ok == null)
     {
         TraceLog.S("Object '" + objectReference + "' not found");
     } 
     else if( ok.booleanValue() == false)
     {
        TraceLog.S("Access denied");
     }
     else
     {
        TraceLog.S("Access authorized");
     }
   	
      return ok;
   }

   /**
    * The catalog-access answer is cached per connection in a cookie, so it is asked of the
    * authorization module once and later revocations are not seen by that connection.
    */
   private boolean isDataAccessGranted(ConnectionContext connectionContext,
         String objectReference) throws LeSelectException
   {
      WrapperReference wr = new WrapperReference(objectReference);
      // Opening a wrapper session implies the wrapper exists; the session must be closed whatever
      // happens, hence the finally.
      WrapperSession session = wrapperManager.getWrapperSession(wr, connectionContext);
      
      try
      {
         // Is there a cookie alerady defined for the conenction?
         SecurityCookie securityCookie = (SecurityCookie)session.getConnectionCookie(SECURITY_COOKIE_NAME);
         // No cookie yet means this is the first catalog check on this connection.
         if (securityCookie == null)
         {
            // Ask the authorization module once and cache the answer in the cookie.
            boolean allowed = this.authorizationModule.isAllowed(
                  connectionContext.getUser().getName(), DBAction.ACCESS_CATALOG, objectReference);
            securityCookie = new SecurityCookie(allowed); 
            // The cookie is stored even when access is denied, so a denial is also cached.
            session.setConnectionCookie(SECURITY_COOKIE_NAME, securityCookie);
         }
         return securityCookie.isDataAccessGranted();
      }
      finally
      {
         // Closed even if the module or cookie access throws.
         session.close();
      }
   }

   /**
    * Releases the singleton.
    */
  public synchronized void shutdown()
   {
      TraceLog.S("Shutting down");
      
      // Only the static reference is cleared; the modules are not released, and a new
      // createInstance is then allowed.
      theInstance = null;
   }

  /**
   * Observer callback for wrapper events; it changes no state, including the cached security
   * cookies.
   */
  public synchronized void update(WrapperReference wr, WrapperEventType event, ConnectionContext cc, WrapperInfo wrInfo)
  {
     // only traces the wrapper events
     switch (event)
     {
        case CREATED:
           TraceLog.S("Wrapper " + wr.getName() + " has been created");
           break;
        case DEFINITION_ALTERED:
           TraceLog.S("Definition of wrapper " + wr.getName() + " has been altered");
           break;
        case PROPERTIES_ALTERED:
           TraceLog.S("Properties of wrapper " + wr.getName() + " have been altered");
           break;
        case RENAMED:
           // For RENAMED, wr carries the old name and wrInfo the new one; wrInfo is dereferenced
           // only in this case.
           TraceLog.S("Wrapper " + wr.getName() + " has been renamed to " + wrInfo.getName());
           break;
        case REFRESHED:
           TraceLog.S("Wrapper " + wr.getName() + " has been refreshed");
           break;
        case DROPPED:
           TraceLog.S("Wrapper " + wr.getName() + " has been removed");
           break;
     }
  }
   
   /**
    * Returns the authentication module.
    * @return The authentication module.
    * @throws LeSelectException If the authentication could not be created.
    */
   private AuthenticationModule getAuthenticationModule() throws LeSelectException
   {
      // The install parameter holds a fully qualified class name that needs a public no-argument
      // constructor.
      String theClassName = SecurityManagerInstallParameters.getInstance().getString(P_PROVIDER_AUTHENTICATION);
      try
      {
         // Class.newInstance also propagates checked exceptions thrown by the constructor without
         // wrapping them.
         return (AuthenticationModule) Class.forName(theClassName).newInstance();
      }
      catch (ClassNotFoundException anException)
      {
        AdminLog.Error("Provider '" + theClassName + "' not found. Contact the support.");        
        throw SecurityManagerExceptionHelper.providerNotFound(theClassName);
      }
      catch (InstantiationException anException)
      {
         AdminLog.Error("Could not instantiate class: '" + theClassName + "'. Contact the support.");
         throw SecurityManagerExceptionHelper.couldNotInstantiateClass(theClassName);
      }
      catch (IllegalAccessException anException)
      {
         AdminLog.Error("Illegal access instantiating class: '" + theClassName + "'. Contact the support.");
         throw SecurityManagerExceptionHelper.illegalAccessInstantiatingClass(theClassName);
      }

   }

   /**
    * Returns the authorization module.
    * @return The autorization module.
    * @throws LeSelectException If the autorization module could not be created.
    */
   private AuthorizationModule getAuthorizationModule() throws LeSelectException
   {
      // Same loading rules as the authentication provider.
      String theClassName = SecurityManagerInstallParameters.getInstance().getString(P_PROVIDER_AUTHORIZATION);
      try
      {
         return (AuthorizationModule) Class.forName(theClassName).newInstance();
      }
      catch (ClassNotFoundException anException)
      {
         AdminLog.Error("Provider '" + theClassName + "' not found. Contact the support.");        
         throw SecurityManagerExceptionHelper.providerNotFound(theClassName);
      }
      catch (InstantiationException anException)
      {
         AdminLog.Error("Could not instantiate class: '" + theClassName + "'. Contact the support.");
         throw SecurityManagerExceptionHelper.couldNotInstantiateClass(theClassName);
      }
      catch (IllegalAccessException anException)
      {
         AdminLog.Error("Illegal access instantiating class: '" + theClassName + "'. Contact the support.");
         throw SecurityManagerExceptionHelper.illegalAccessInstantiatingClass(theClassName);
      }

   }
   
   public boolean isAdmin(User user) 
      throws LeSelectException
   {
      // Admin rights are decided by the authorization module from the user name alone.
      return this.authorizationModule.isAdmin(user.getName());
   }
   
}
