package com.torvevia.datafederator.server.legacycore;

import com.torvevia.datafederator.common.ExceptionHelper;
import com.sap.tracelog.TraceLog;

/**
 * This kind of error indicates that the program that called it must stop ASAP.
 */
public class LeSelectFatalError extends RuntimeException {

  /**
   * Creates a new <code>LeSelectFatalError</code> instance.
   * 
   * @param message
   *          the detail message
   */
  public LeSelectFatalError(String message) {
    // Logged at error level whatever the trace setting, unlike LeSelectException.
    super(message);
    TraceLog.Error(message + ExceptionHelper.stackTrace(this));
  }

  /**
   * Creates a new <code>LeSelectFatalError</code> instance.
   * 
   * @param message
   *          the detail message
   * @param cause
   *          the triggering error
   */
  public LeSelectFatalError(String message, Throwable cause) {
    super(message, cause);
    TraceLog.Error(message + ExceptionHelper.stackTrace(this));
  }

  /**
   * Creates a new <code>LeSelectFatalError</code> instance.
   * 
   * @param e
   *          the original exception.
   */
  public LeSelectFatalError(LeSelectException e) {
    // getMessage is formatted in the default locale when this is built, so the message text is
    // fixed from that point on.
    super(e.getMessage(), e);
    TraceLog.Error(e.getMessage() + ExceptionHelper.stackTrace(this));
  }
}
