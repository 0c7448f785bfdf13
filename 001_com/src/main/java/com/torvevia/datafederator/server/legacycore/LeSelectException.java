package com.torvevia.datafederator.server.legacycore;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.common.ExceptionHelper;
import com.torvevia.datafederator.common.MessageHelper;
import com.torvevia.datafederator.common.i18n.Localizable;
import com.torvevia.datafederator.server.util.Constants;
import com.torvevia.datafederator.server.util.ErrorCodes;
import com.sap.tracelog.TraceLog;

import java.util.Locale;

/**
 * <code>LeSelectException</code> is the parent type of all the exceptions
 * raised inside LeSelect.
 */
public class LeSelectException extends Exception implements Localizable {

  /** Can the Exception be localized (see getMessage). */
  private boolean canBeLocalized;

  /** Locale to use for localization. */
  private Locale locale = DefaultLocaleHelper.getDefaultLocale();

  /** Component which owns the error message. */
  private Component component = null;

  /** Message key. */
  private String messageKey;

  /** Arguments for the error message. */
  private Object[] arguments = null;
  
  /**
   * Only read for non-localizable instances; localizable ones take their code from the message
   * catalogue in getErrorCode.
   */
  private int errorCode; 

  /**
   * Creates a new <code>LeSelectException</code> instance.
   * 
   * @param message
   *          the message to be returned in getMessage.
   */
  public LeSelectException(final String message) {
    // Non-localizable form: getMessage returns this text unchanged, so the locale and message key
    // stay unused.
    super(message);
    this.canBeLocalized = false;
    // The guard avoids building the stack-trace string when tracing is off.
    if (TraceLog.S.wouldTrace())
      TraceLog.S(message + ExceptionHelper.stackTrace(this));
  }
  
  /**
   * Creates an exception with a given absolute error code
   * @param errorCode the error code 
   * @param message the message (isn't localizable)
   */
  public LeSelectException(final String message, int errorCode) {
    super(message);
    // This code is what getErrorCode returns, because canBeLocalized is false.
    this.errorCode = errorCode;
    this.canBeLocalized = false;
    if (TraceLog.S.wouldTrace())
      TraceLog.S("["+errorCode+"] "+message + ExceptionHelper.stackTrace(this));
  }
  
  /**
   * Creates an exception from an existing one, with a given absolute error code
   * @param errorCode the error code 
   * @param message the message (isn't localizable)
   */
  public LeSelectException(final String message, int errorCode, final Exception e) {
    super(message);
    this.errorCode = errorCode;
    // initCause may be called only once on a Throwable, and super(message) leaves the cause unset,
    // so this is the only place it is set.
    initCause(e);
    this.canBeLocalized = false;
    if (TraceLog.S.wouldTrace())
      TraceLog.S("["+errorCode+"] "+message + "(next: " + e + ")" + ExceptionHelper.stackTrace(this));
  }

  /**
   * Creates an exception from an existing one, with a general error code
   * @param message the message (isn't localizable)
   */
  public LeSelectException(final String message, final Exception e) {
    super(message);
    // General code for wrapped failures when the caller gives no specific code.
    this.errorCode = ErrorCodes.DEFAULT_CODE;
    initCause(e);
    this.canBeLocalized = false;
    if (TraceLog.S.wouldTrace())
      TraceLog.S(message + "(next: " + e + ")" + ExceptionHelper.stackTrace(this));
  }

  /**
   * Creates an exception with a localizable message.
   * 
   * @param component
   *          the component owner of the message.
   * @param messageKey
   *          the key of the message to be formatted.
   * @param args
   *          the parameters for formatting.
   */
  public LeSelectException(final Component component,
                           final String messageKey,
                           final Object[] args) {
    // No super(message) here: the message is built lazily from component, key and arguments each
    // time it is read.
    this.component = component;
    this.messageKey = messageKey;
    this.arguments = args;
    this.canBeLocalized = true;
  }

  /**
   * Creates an exception with a localizable message.
   * 
   * @param component
   *          the component owner of the message.
   * @param messageKey
   *          the key of the message to be formatted.
   * @param args
   *          the parameters for formatting.
   * @param cause
   *          the cause exception of this exception.
   */
  public LeSelectException(final Component component,
                           final String messageKey,
                           final Object[] args,
                           final Exception cause) {
    // Delegates and then sets the cause; the delegated constructor must not call initCause, or
    // this second call would throw IllegalStateException.
    this(component, messageKey, args);
    initCause(cause);
  }

  /**
   * Creates an exception with a localizable message.
   * 
   * @param component
   *          the component owner of the message.
   * @param messageKey
   *          the key of the message to be formatted.
   * @param argument
   *          the parameter for formatting.
   */
  public LeSelectException(final Component component,
                           final String messageKey,
                           final Object argument) {
    this.component = component;
    this.messageKey = messageKey;
    // A single argument is wrapped so formatting always sees an array; a null argument becomes a
    // one-element array holding null.
    this.arguments = new Object[] {
        argument
    };
    this.canBeLocalized = true;
  }

  /**
   * Creates an exception with a localizable message.
   * 
   * @param component
   *          the component owner of the message.
   * @param messageKey
   *          the key of the message to be formatted.
   * @param argument
   *          the parameter for formatting.
   * @param cause
   *          the cause exception of this exception.
   */
  public LeSelectException(final Component component,
                           final String messageKey,
                           final Object argument,
                           final Exception cause) {
    this(component, messageKey, argument);
    initCause(cause);
  }

  /**
   * Creates an exception with a localizable message.
   * 
   * @param component
   *          the component owner of the message.
   * @param messageKey
   *          the key of the message to be formatted.
   */
  public LeSelectException(final Component component, final String messageKey) {
    this.component = component;
    this.messageKey = messageKey;
    // Shared empty argument array, so arguments is never null for localizable instances built this
    // way.
    this.arguments = Constants.VOID_ARGUMENTS;
    this.canBeLocalized = true;
  }

  /**
   * Creates an exception with a localizable message.
   * 
   * @param component
   *          the component owner of the message.
   * @param messageKey
   *          the key of the message to be formatted.
   * @param cause
   *          the cause exception of this exception.
   */
  public LeSelectException(final Component component,
                           final String messageKey,
                           final Exception cause) {
    this(component, messageKey);
    initCause(cause);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.torvevia.datafederator.common.i18n.Localizable#getComponent()
   */
  public Component getComponent() {
    return this.component;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.torvevia.datafederator.common.i18n.Localizable#getMessageKey()
   */
  public String getMessageKey() {
    return this.messageKey;
  }

  public Object[] getArguments() {
    return this.arguments;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Throwable#getMessage()
   */
  public String getMessage() {
    // getMessage always formats in the default locale, whatever setLocale was given; only
    // getLocalizedMessage uses this.locale.
    if (!this.canBeLocalized) {
      return super.getMessage();
    } else {
      return MessageHelper.format(this.component, 
                                  DefaultLocaleHelper.getDefaultLocale(), 
                                  this.messageKey, 
                                  this.arguments);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Throwable#getLocalizedMessage()
   */
  public String getLocalizedMessage() {
    if (!this.canBeLocalized) {
      return super.getMessage();
    } else {
      return MessageHelper.format(this.component, 
                                  this.locale, 
                                  this.messageKey, 
                                  this.arguments);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.torvevia.datafederator.common.i18n.Localizable#setLocale(java
   * .util.Locale)
   */
  public void setLocale(final Locale locale) {
    // Ignored for non-localizable instances, whose text is fixed.
    if (this.canBeLocalized) {
      this.locale = locale;
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.torvevia.datafederator.common.i18n.Localizable#getErrorCode()
   */
  public int getErrorCode() {
    // For localizable instances the vendor code comes from the catalogue entry for messageKey, and
    // the errorCode field is ignored.
    if (!this.canBeLocalized) {
      return this.errorCode;
    } else {
      return MessageHelper.getVendorCode(this.component, this.messageKey);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.torvevia.datafederator.common.i18n.Localizable#getSQLState()
   */
  public String getSQLState() {
    if (!this.canBeLocalized) {
      // Generic SQLSTATE for fixed-text exceptions, which carry no catalogue entry.
      return "HY000";
    } else {
      return MessageHelper.getSQLState(this.component, this.messageKey);
    }
  }
}
