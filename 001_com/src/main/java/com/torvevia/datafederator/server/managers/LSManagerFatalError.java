/*
 * Defines an unchecked fatal error whose message is formatted from a component, locale, key and
 * arguments.
 */
package com.torvevia.datafederator.server.managers;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.common.ExceptionHelper;
import com.torvevia.datafederator.common.MessageHelper;
import com.sap.tracelog.TraceLog;

import java.util.Locale;

public class LSManagerFatalError extends RuntimeException
{

  public LSManagerFatalError(Component component,
                                 Locale locale,
                                 String messageKey,
                                 Object[] arguments)
  {
    super(MessageHelper.format(component, locale, messageKey, arguments));
    // Logged at construction, so the key and stack trace are recorded even if the error is never
    // caught.
    TraceLog.Error(messageKey+ExceptionHelper.stackTrace(this));
  }

}
