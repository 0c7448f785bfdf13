package com.torvevia.datafederator.sourcedefiner.checkers.impl;

import com.torvevia.datafederator.sourcedefiner.checkers.PropertyCheckerInterface;

/**
 * Checker for percentage value or integer of a property.
 */
public class PercentageOrIntegerChecker implements PropertyCheckerInterface {

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.torvevia.datafederator.sourcedefiner.checkers.PropertyCheckerInterface
   * #isValid(java.lang.String)
   */
  public boolean isValid(String value) {
    // Only null and the empty string count as empty here; "  " is not trimmed and fails the
    // integer parse.
    if (value == null || value.length() == 0) {
      return true;
    }
    // if a % sign is in the string then test that the integer part is between 0 and 100
    int percentPos = value.indexOf("%");
    if (percentPos != -1) {
      try {
        // Only text before the first % is parsed, so "50%abc" is accepted and "%" alone fails
        // because "" cannot be parsed.
        int ival = Integer.parseInt(value.substring(0, percentPos));
        return ival >= 0 && ival <= 100;
      } catch (NumberFormatException e) {
        return false;
      }
    }
    // no % in the string --> test it is an integer
    try {
      // Unlike the percentage branch, any int is accepted, including negatives and values above
      // 100.
      Integer.parseInt(value);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }
}
