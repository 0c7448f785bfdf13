/*
 * Defines the manager exception, a JdbcException built from a component, locale, message key and
 * arguments, with an optional cause.
 */
package com.torvevia.datafederator.server.managers;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.common.JdbcException;

import java.util.Locale;

/**
 * An exception thrown by the LeSelect managers.
 */
public class LSManagerException extends JdbcException 
{
  public LSManagerException (Component component, Locale locale, String messageKey, Object[] arguments)
  {
    super (component, locale, messageKey, arguments);
  }
 
  public LSManagerException (Component component, Locale locale, String messageKey, Object[] arguments, Throwable e)
  {
    super (component, locale, messageKey, arguments);
    // The super constructor takes no cause, so the cause is attached afterwards with initCause.
    initCause(e);
  }

}
