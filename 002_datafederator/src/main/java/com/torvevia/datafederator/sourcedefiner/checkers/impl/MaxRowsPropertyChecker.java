package com.torvevia.datafederator.sourcedefiner.checkers.impl;

import com.torvevia.datafederator.sourcedefiner.checkers.PropertyCheckerInterface;

/**
 * Checker of MaxRows property.
 */
public class MaxRowsPropertyChecker implements PropertyCheckerInterface {

  /** Smallest accepted value. */
  static final int MAX_ROWS_MIN = 1;
  
  /** Biggest accepted value. */
  static final int MAX_ROWS_MAX = 999;

  /**
   * This pattern accepts the same set as isValid, "1" to "999" without leading zeros, but isValid
   * does not use it.
   */
  public static final String MAX_ROWS_REGEXP = "^[1-9]([\\d]){0,2}$";

  /* (non-Javadoc)
   * @see com.torvevia.datafederator.sourcedefiner.checkers.PropertyCheckerInterface#isValid(java.lang.String)
   */
  public boolean isValid(String value) {

    if (value == null || value.trim().length() == 0) {
      return false;
    }

    try {
      /* Parse string value to int */
      Integer i = Integer.valueOf(value);
      String s = i.toString();
      /* If s is not equal to value, that means that value is not a canonical
       * integer (e.g., "01" or "+1" can be parsed, but are rejected). */

      if (!s.equals(value)) {
        return false;
      }

      // The range check only runs after the canonical-form test, so "0999" is rejected even though
      // 999 is in range.
      if (i < MAX_ROWS_MIN || i > MAX_ROWS_MAX) {
        return false;
      }

      return true;

    } catch (NumberFormatException e) {
      /* Not an integer. */
      return false;
    }

  }

}
