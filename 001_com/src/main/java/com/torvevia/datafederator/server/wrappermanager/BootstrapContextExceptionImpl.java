package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.common.MessageHelper;
import com.torvevia.datafederator.spi.wrapper.BootstrapContextException;

import java.util.Locale;

/**
 * Bootstrap context exception with a localizable message.
 */
public class BootstrapContextExceptionImpl extends BootstrapContextException
{

    /**
     * Component, key and arguments are kept instead of a formatted string, so the text is built
     * again on each call in the locale asked for.
     */
    private Component component;

    private String messageKey;

    private Object[] arguments;

    /**
     * Starts as the default locale captured when the exception is created; setLocale changes only
     * what getLocalizedMessage uses.
     */
    private Locale locale = Locale.getDefault();

    /**
     * BootstrapContextException constructor.
     * 
     * @param component
     *            component owning the messages
     * @param msgKey
     *            message key
     * @param args
     *            message arguments
     */
    public BootstrapContextExceptionImpl(Component component, String msgKey, Object[] args)
    {
        this.component = component;
        messageKey = msgKey;
        arguments = args;
    }

    /**
     * Returns the message in the default locale.
     * 
     * @return the message
     */
    public String getMessage()
    {
        // Uses the current JVM default locale, not the locale field, so setLocale has no effect on
        // this method.
        return MessageHelper.format(component, Locale.getDefault(), messageKey, arguments);
    }

    /**
     * Sets the locale to use when localizing the message later.
     * 
     * @param locale
     *            the locale to use
     */
    public void setLocale(Locale locale)
    {
        this.locale = locale;
    }

    /**
     * Returns the message (localized).
     * 
     * @return the message
     */
    public String getLocalizedMessage()
    {
        // Formats with the locale field, which is the creation-time default unless setLocale was
        // called.
        return MessageHelper.format(component, locale, messageKey, arguments);
    }
}
