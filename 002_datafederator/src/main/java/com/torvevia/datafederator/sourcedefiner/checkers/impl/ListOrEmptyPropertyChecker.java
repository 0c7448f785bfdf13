/*
 * Accepts null, empty or blank values; any other value must be one of the list's defined values.
 */
package com.torvevia.datafederator.sourcedefiner.checkers.impl;

public class ListOrEmptyPropertyChecker extends ListPropertyChecker {

  @Override
  public boolean isValid(String value) {
    if (value != null && !"".equals(value.trim())) {
      return super.isValid(value);
    } else {
      return true;
    }
  }

}
