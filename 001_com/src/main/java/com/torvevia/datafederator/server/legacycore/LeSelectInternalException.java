package com.torvevia.datafederator.server.legacycore;

/**
 * <code>LeSelectInternalException</code> is the internal exception of
 * LeSelect.
 */
public class LeSelectInternalException extends LeSelectException {

  /** Message key. */
  private final static String INTERNAL_ERROR = "INTERNAL_ERROR";

  /**
   * Creates a new <code>LeSelectInternalException</code> instance.
   * 
   * @param e
   *          the encapsulated original exception.
   */
  public LeSelectInternalException(Exception e) {
    // Wraps e as the cause; the message key takes no argument from it.
    super(LeSelectExceptionHelper.COMPONENT, INTERNAL_ERROR, e);
  }

  /**
   * Creates a new <code>LeSelectInternalException</code> instance.
   * 
   * @param reason
   *          precise explanation of what went wrong.
   */
  @Deprecated
  public LeSelectInternalException(String reason) {
    // Uses the single-argument form: reason is a message argument, not a cause.
    super(LeSelectExceptionHelper.COMPONENT, INTERNAL_ERROR, reason);
  }
}
