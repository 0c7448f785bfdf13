package com.torvevia.datafederator.sourcedefiner.checkers.impl;

import com.torvevia.datafederator.sourcedefiner.checkers.PropertyCheckerInterface;

/**
 * Checker for int value of property.
 */
public class IntegerPropertyChecker implements PropertyCheckerInterface {

  /* (non-Javadoc)
   * @see com.torvevia.datafederator.sourcedefiner.checkers.PropertyCheckerInterface#isValid(java.lang.String)
   */
  public boolean isValid(String value) {

    // Null and blank values are invalid; otherwise this applies the same canonical-int test as
    // IntegerOrEmptyChecker.
    if (value == null || value.trim().length() == 0) {
      return false;
    }

    try {
      /* Parse string value to int */
      Integer i = Integer.valueOf(value);
      // "-0" parses but prints as "0", so it is rejected along with leading zeros and plus signs.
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
