package com.torvevia.datafederator.server.legacycore;

/**
 * <code>LeSelectNotImplementedException</code> is the exception for the
 * pieces of code not yet implemented. This is an internal exception.
 */
public class LeSelectNotImplementedException extends LeSelectException {

  /**
   * The message argument names the missing feature, for example a method name.
   */
  private final static String NOT_IMPLEMENTED = "NOT_IMPLEMENTED";

  /**
   * Creates a new <code>LeSelectNotImplementedException</code> instance.
   * 
   * @param whatNotImplemented
   *          description of the missing functionality, probably a method name.
   */
  public LeSelectNotImplementedException(String whatNotImplemented) {
    super(LeSelectExceptionHelper.COMPONENT, NOT_IMPLEMENTED, whatNotImplemented);
  }
}
