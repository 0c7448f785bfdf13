/*
 * Keeps an in-memory map from user name to password and checks connection properties against it.
 * The constructor fills the map with two built-in accounts, sysadmin and guest, whose passwords
 * come from system properties or fall back to fixed defaults. authenticate reads the "user" and
 * "password" entries, looks the name up, and returns a new BasicUser only when the stored password
 * matches exactly; otherwise it returns null. getUsers and isUser answer from the same map's keys.
 */
package com.torvevia.datafederator.server.security;

import com.torvevia.datafederator.server.legacycore.AuthenticationException;
import com.torvevia.datafederator.server.legacycore.AuthenticationModule;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.User;
import com.sap.tracelog.TraceLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class BasicAuthenticationModule implements AuthenticationModule
{
  public static final String SYSADMIN_USER = "sysadmin";

  /**
   * Read once when the class loads, from the system property named after this class plus
   * ".sysadminPassword", falling back to "sysadmin" if it is unset.
   */
  public static final String SYSADMIN_PASSWORD =
      System.getProperty(BasicAuthenticationModule.class.getName() + ".sysadminPassword", "sysadmin");

  private static final String GUEST_PASSWORD =
      System.getProperty(BasicAuthenticationModule.class.getName() + ".guestPassword", "guest");

  private static final String USERNAME_PARAM = "user";

  public final static String PASSWORD_PARAM = "password";

  class BasicUserInfo
  {
    private String userName;

    private String password;

    BasicUserInfo(String userName, String password)
    {
      this.userName = userName;
      this.password = password;
    }


    String getName()
    {
      return this.userName;
    }


    String getPassword()
    {
      return password;
    }


    void setPassword(String newPassword)
    {
      this.password = newPassword;
    }
  }


  public BasicAuthenticationModule() throws LeSelectException
  {
    loadDefaultUsers();
  }


  @Override
  public User authenticate(Properties connectionProps)
  {
    String userName = connectionProps.getProperty(USERNAME_PARAM);
    String password = connectionProps.getProperty(PASSWORD_PARAM);
    if (TraceLog.S.wouldTrace())
      TraceLog.S("Authenticating user: " + userName);

    // A null or unknown name finds no entry, so the method returns null without checking the
    // password. A missing password property also gives null, because equals(null) is false.
    BasicUserInfo userInfo = users.get(userName);
    if (userInfo == null) {
      return null;
    }
    else if (userInfo.getPassword().equals(password)) {
      Properties credentials = new Properties();
      credentials.setProperty(PASSWORD_PARAM, password);
      // The returned user carries only the password, under the same "password" key it was read
      // from.
      return new BasicUser(userName, credentials);
    }
    else {
      return null;
    }
  }


  @Override
  public Iterator getUsers(User currentUser) throws AuthenticationException
  {
    // Names are copied into a separate set, so the returned iterator does not run over the map's
    // own key set.
    Set names = new HashSet();
    for (Iterator it = users.keySet().iterator(); it.hasNext();)
      names.add((String) it.next());

    return names.iterator();
  }


  @Override
  public boolean isUser(String userName)
  {
    return users.containsKey(userName);
  }


  private void loadDefaultUsers() throws LeSelectException
  {
    TraceLog.S("Adding sysadmin user");
    addUser(SYSADMIN_USER, SYSADMIN_PASSWORD);

    TraceLog.S("Adding guest user");
    addUser("guest", GUEST_PASSWORD);
  }


  private void addUser(String userName, String password)
      throws AuthenticationException
  {
    if (TraceLog.S.wouldTrace())
      TraceLog.S("Adding new user: " + userName);

    BasicUserInfo userInfo = new BasicUserInfo(userName, password);

    // Adding a second user under the same name replaces the earlier entry.
    users.put(userName, userInfo);
  }

  /**
   * Field initializers run before the constructor body, so this map already exists when
   * loadDefaultUsers fills it.
   */
  Map<String, BasicUserInfo> users = new HashMap<String, BasicUserInfo>();


}
