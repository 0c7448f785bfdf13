/*
 * Authentication failure raised with the security component code and the AUTHENTICATION_FAILED
 * message key.
 */
package com.torvevia.datafederator.server.security;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

public class InvalidAuthentication extends LeSelectException
{
  InvalidAuthentication()
  {
    super(SecurityManagerExceptionHelper.COMPONENT, "AUTHENTICATION_FAILED");
  }

}
