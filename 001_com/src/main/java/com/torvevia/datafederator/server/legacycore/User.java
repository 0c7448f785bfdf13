package com.torvevia.datafederator.server.legacycore;

/**
 * User abstraction.
 */
public interface User{

  /**
   * Returns the name of the user.
   */
  String getName();

  /**
   * Returns the value of the credential named <code>name</code>.
   * 
   * @param name
   *          name of the wanted credential (not <code>null</code>).
   * @return the value of the credential (not <code>null</code>).
   * @throws com.torvevia.datafederator.server.legacycore.AuthenticationException
   *           if no credential found for name <code>name</code>.
   */
  String getCredential(String name);

  /**
   * Returns the value of the secondary credential named <code>name</code>.
   * 
   * @param name
   *          name of the wanted credential (not <code>null</code>).
   * @return the value of the credential (not <code>null</code>).
   * @throws AuthenticationException
   *           if no credential found for name <code>name</code>.
   */
  Object getSecondaryCredential(String name) throws AuthenticationException;

  /**
   * Returns the value of the secondary credential named <code>name</code> for
   * source <code>datasource</code>.
   * 
   * @param name
   *          name of the wanted credential (not <code>null</code>).
   * @return the value of the credential (not <code>null</code>).
   * @throws AuthenticationException
   *           if no credential found for name <code>name</code>.
   */
  Object getSecondaryCredential(String name, String datasource) throws AuthenticationException;

  /** Releases the resources used by this user. */
  void close();
}
