package com.torvevia.datafederator.server.legacycore;

/**
 * Exception thrown when a LeSelect type code does not correspond to a
 * known one.
 * 
 */
public class UnknownLeSelectTypeException extends  LeSelectInternalException {
  
  /**
   * Creates a new <code>UnknownLeSelectTypeException</code> instance.
   * 
   * @param leSelectTypeCode
   *          the unknown code.
   */
  public UnknownLeSelectTypeException(int leSelectTypeCode) {
    // Uses the deprecated String constructor, so the text becomes the INTERNAL_ERROR message
    // argument.
    super("Unknown LeSelect type code: " + leSelectTypeCode);
  }

}
