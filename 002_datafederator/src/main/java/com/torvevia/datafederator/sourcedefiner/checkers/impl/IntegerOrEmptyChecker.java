package com.torvevia.datafederator.sourcedefiner.checkers.impl;

import com.torvevia.datafederator.sourcedefiner.checkers.PropertyCheckerInterface;

/**
 * Checker for integer value of property. Note: this checker treat 
 * a null value or an empty string as valid. Use IntegerPropertyChecker to
 * do an other processing.
 */

public class IntegerOrEmptyChecker implements PropertyCheckerInterface {

  /* (non-Javadoc)
   * @see com.torvevia.datafederator.sourcedefiner.checkers.PropertyCheckerInterface#isValid(java.lang.String)
   */
  public boolean isValid(String value) {

    // Null, empty and whitespace-only values are accepted here, unlike IntegerPropertyChecker.
    if (value == null || value.trim().length() == 0) {
      return true;
    }

    try {
      /* Parse string value to int */
      Integer i = Integer.valueOf(value);
      // Values outside the int range, such as "2147483648", throw NumberFormatException and are
      // rejected; " 5" is also rejected because valueOf does not trim.
      String s = i.toString();
      /* If s is not equal to value, that means that value is not a canonical
       * integer (e.g., "01" or "+1" can be parsed, but are rejected). */

      if (!s.equals(value)) {
        return false;
      }

      return true;

    } catch (NumberFormatException e) {
      /* Not an integer. */
      return false;
    }

  }

}
