package com.torvevia.datafederator.sourcedefiner.checkers.impl;

import com.torvevia.datafederator.sourcedefiner.checkers.PropertyCheckerInterface;

import java.text.SimpleDateFormat;

/**
 * Checker for date format of property.
 */
public class DateFormatPropertyChecker implements PropertyCheckerInterface {

  /* (non-Javadoc)
   * @see com.torvevia.datafederator.sourcedefiner.checkers.PropertyCheckerInterface#isValid(java.lang.String)
   */
  @Override
  public boolean isValid(String value) {
    // A null pattern makes the constructor throw NullPointerException and a malformed one
    // IllegalArgumentException; both count as invalid, and the empty pattern is accepted.
    try {
      /* The pattern is valid if a date format can be built from it. */
      new SimpleDateFormat(value);
      return true;
    } catch (NullPointerException e) {
      return false;
    } catch (IllegalArgumentException e) {
      return false;
    }

  }

}
