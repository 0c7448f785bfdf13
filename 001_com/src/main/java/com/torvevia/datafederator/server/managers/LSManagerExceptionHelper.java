/*
 * Builds manager exceptions under the lsmanagers component; only the cancellation error is
 * provided.
 */
package com.torvevia.datafederator.server.managers;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.server.util.Constants;

import java.sql.SQLException;
import java.util.Locale;

/**
 * Generates exceptions relative to LeSelect managers.
 */
public class LSManagerExceptionHelper
{
  static public final Component COMPONENT =  new Component (LSManagerExceptionHelper.class.getPackage (), "lsmanagers");

  public static final SQLException getCancelException(Locale locale)
  {
    // Uses the CANCEL message key with no arguments in the given locale; the exception is
    // returned, not thrown.
    return new LSManagerException(COMPONENT, locale, "CANCEL", Constants.VOID_ARGUMENTS);
  }
  
  
}
