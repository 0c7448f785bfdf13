package com.torvevia.datafederator.sourcedefiner.checkers.impl;

import com.torvevia.datafederator.sourcedefiner.checkers.PropertyCheckerInterface;

/**
 * Checker for boolean value of property.
 */
public class BooleanPropertyChecker implements PropertyCheckerInterface {

  /* (non-Javadoc)
   * @see com.torvevia.datafederator.sourcedefiner.checkers.PropertyCheckerInterface#isValid(java.lang.String)
   */
  public boolean isValid(String value) {

    // Null and blank values are rejected before parsing, so "  " is never read as false.
    if (value == null || value.trim().length() == 0) {
      return false;
    }

    /* Parse string value to boolean */
    Boolean i = Boolean.valueOf(value);
    // Boolean.valueOf maps "TRUE" to true and "yes" to false, so only the exact strings "true" and
    // "false" survive the comparison below.
    String s = i.toString();
    /* If s is not equal to value, that means that value is not a boolean (parsing
     * is not case sensitive, but only the lower case "true" or "false" are
     * accepted as valid). */

    if (s.equals(value)) {
      return true;
    }

    return false;

  }

}
