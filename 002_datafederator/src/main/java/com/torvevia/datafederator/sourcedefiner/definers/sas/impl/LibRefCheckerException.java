package com.torvevia.datafederator.sourcedefiner.definers.sas.impl;

import com.torvevia.datafederator.sourcedefiner.CheckerException;
import com.torvevia.datafederator.sourcedefiner.Messages;

/**
 * This class represents exceptions related to errors when creating libraries for SAS. An instance
 * of this class contains details about the error to help the caller to identify the cause of the
 * error.
 */
public class LibRefCheckerException extends CheckerException {

  /**
   * The library name is invalid
   */
  static final String LIBRARY_NAME_NOT_VALID = //$NON-NLS-1$
      "LibRefCheckerException.LIBRARY_NAME_NOT_VALID";//$NON-NLS-1$

  /**
   * The library location is invalid
   */
  static final String LIBRARY_LOCATION_NOT_VALID = //$NON-NLS-1$
      "LibRefCheckerException.LIBRARY_LOCATION_NOT_VALID";//$NON-NLS-1$

  /**
   * Constructor to protect class, use static create method.
   * @param type The type
   * @param message The message
   */
  private LibRefCheckerException(int type, String message) {
    super(type, message);
  }

  /**
   * Invalid library name error.
   * @param libName Invalid Library Name
   * @return The exception
   */
  static CheckerException createLibNameCheckerException(String libName) {
    // The message is looked up with the rejected name as its argument, so the text can quote the
    // value the user gave.
    String msg = Messages.getString(LIBRARY_NAME_NOT_VALID,
        LibRefCheckerException.class, libName);
    // Both factory methods use type code 12, so callers can tell a name error from a location
    // error only by the message text.
    return new LibRefCheckerException(CODE_CHECKER, msg.toString());
  }

  /**
   * Invalid library location error.
   * @param libLocation Invalid Library Location
   * @return The exception
   */
  static CheckerException createLibLocationCheckerException(String libLocation) {
    String msg = Messages.getString(LIBRARY_LOCATION_NOT_VALID,
        LibRefCheckerException.class, libLocation);
    return new LibRefCheckerException(CODE_CHECKER, msg.toString());
  }
}
