package com.torvevia.datafederator.server.legacycore;

/**
 * Exception thrown when a wrapper type code does not correspond to a known one.
 * 
 */
public class UnknownWrapperTypeException extends LeSelectInternalException {
  
  /**
   * Creates a new <code>UnknownWrapperTypeException</code> instance.
   * 
   * @param wrapperTypeCode
   *          wrapper type code that is not known.
   */
  public UnknownWrapperTypeException(int wrapperTypeCode) {
    // As in UnknownLeSelectTypeException, the code number goes into the message argument, and
    // getErrorCode still comes from the catalogue.
    super("Unknown wrapper type code: " + wrapperTypeCode);
  }
}
