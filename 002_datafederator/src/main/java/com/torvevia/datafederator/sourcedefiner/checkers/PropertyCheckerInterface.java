package com.torvevia.datafederator.sourcedefiner.checkers;

/**
 * Interface to property value checkers.
 */
public interface PropertyCheckerInterface {

  /**
   * Method checking whether a property is valid or not.
   * 
   * @param value The property's value.
   * @return true if the property is valid, false if not.
   */
  boolean isValid(String value);
  
}
