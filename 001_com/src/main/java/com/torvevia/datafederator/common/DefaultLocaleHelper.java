package com.torvevia.datafederator.common;

import java.util.Locale;

/**
 * Class helper to isolate an "un-synchronized" method to get default locale, for performance problem
 * 
 */
public class DefaultLocaleHelper {
  /**
   * Captured once at class load; later calls to Locale.setDefault are not seen here.
   */
  private static final Locale DEFAULTLOCALE = Locale.getDefault();

  /**
   * Gets the default locale of the Data Federator product
   * 
   * @return the default locale captured when this class was loaded
   */
  public final static Locale getDefaultLocale() {
    return DEFAULTLOCALE;
  }
}
