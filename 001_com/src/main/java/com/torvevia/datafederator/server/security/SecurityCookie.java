/*
 * Carries one flag, fixed at construction with no setter, telling whether data access was granted.
 */
package com.torvevia.datafederator.server.security;

import com.torvevia.datafederator.server.core.WrapperCookie;

public class SecurityCookie implements WrapperCookie
{
  public SecurityCookie(boolean dataAccessGranted)
  {
    this.dataAccessGranted = dataAccessGranted;
  }


  public boolean isDataAccessGranted()
  {
    return dataAccessGranted;
  }

  private boolean dataAccessGranted;
}
