package com.torvevia.datafederator.sourcedefiner.checkers.impl;

import com.torvevia.datafederator.sourcedefiner.checkers.PropertyCheckerInterface;

/**
 * Checker of regular expressions.
 */
public class RegexPropertyChecker implements PropertyCheckerInterface {

  /**
   * Regexp.
   */
  private String regex;
  
  /**
   * Constructor.
   * 
   * @param regex Regexp.
   */
  public RegexPropertyChecker(String regex) {
    this.regex = regex;
  }
  
  /**
   * Verify whether the given value is valid.
   */
  public boolean isValid(String value) {
    // The whole value must match, because String.matches anchors both ends; a null value throws
    // NullPointerException.
    return value.matches(regex);
  }
  
  /**
   * Return the regular expression associated to this condition.
   * 
   * @return The regexp itself.
   */
  public String getRegex() {
    return regex;
  }

  /**
   * Return the regular expression associated with this condition.
   * 
   * @return The regexp itself, for use on UI.
   */
  public String getUIRegexp() {
    return regex;
  }

}
