/*
 * Simple user made of a name and a Properties set of credentials. getCredential reads one property
 * and returns null when it is absent; secondary credentials are always null and close does
 * nothing.
 */
package com.torvevia.datafederator.server.security;

import com.torvevia.datafederator.server.legacycore.User;

import java.util.Properties;

public class BasicUser implements User
{
  private String userName;

  /**
   * Kept as passed in, not copied.
   */
  private Properties credentials;

  public BasicUser(String name, Properties credentials)
  {
    this.userName = name;
    this.credentials = credentials;
  }


  @Override
  public String getName()
  {
    return userName;
  }


  @Override
  public String getCredential(String credentialKey)
  {
    return credentials.getProperty(credentialKey);
  }


  @Override
  public Object getSecondaryCredential(String credentialKey)
  {
    return null;
  }


  @Override
  public Object getSecondaryCredential(String credentialKey, String systemID)
  {
    return null;
  }


  @Override
  public void close()
  {
  }

}
