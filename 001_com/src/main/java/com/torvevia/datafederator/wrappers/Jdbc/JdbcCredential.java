package com.torvevia.datafederator.wrappers.Jdbc;

/**
 * A class that is used as an hash key for mapping
 * credentials to jdbcConnectionPools. You should not
 * use it outside of the above mapping. Currently, the
 * mapping is done in JdbcConnectionPoolManager.
 *
 */
class JdbcCredential
{
  /**
   * The user name to be used to open a new JdbcConnection.
   */
  private String userName;

  /**
   * Its password.
   */
  private String password;

  /**
   * Constructor.
   */
  JdbcCredential(String userName, String password)
  {
    this.userName = userName;
    this.password = password;
  }

  /**
   * Returns the user name.
   */
  String getUserName()
  {
    return userName;
  }

  /**
   * Returns the password.
   */
  String getPassword()
  {
    return password;
  }

  /**
   * Hash map functions.
   */

  public boolean equals(Object obj)
  {
    if (!(obj instanceof JdbcCredential))
    {
      return false;
    }
    JdbcCredential alter = (JdbcCredential)obj;
    return userName.equals(alter.userName)
      && password.equals(alter.password);
  }

  public int hashCode()
  {
    // XOR of the two hashes, so swapping user name and password gives the same hash. Those
    // credentials are still told apart by equals().
    return userName.hashCode() ^ password.hashCode();
  }

  /**
   * Hide the password.
   */

  public String toString()
  {
    // The password is masked because credentials appear in trace output, through the pools map in
    // getState().
    return "(" + userName + ",****)";
  }
}
