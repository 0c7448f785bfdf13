package com.torvevia.datafederator.server.legacycore;

import java.util.Iterator;
import java.util.Properties;

/**
 * Pluggable user authentication. Every method reports failure through AuthenticationException,
 * never through a null result.
 */
public interface AuthenticationModule {

   /**
    * To authenticate user.
    *
    * @param theBag contains all user informations
    * @return user
    */
   public User authenticate(Properties theBag) throws AuthenticationException;

   /**
    * To check user
    *
    * @param theUserName user name
    * @return true if user is configured, false otherwise
    */
   public boolean isUser(String theUserName) throws AuthenticationException;

   /**
    * To list users
    *
    * @param theAdmin group
    * @return iterator on users
    */
   public Iterator getUsers(User theAdmin) throws AuthenticationException;

}
