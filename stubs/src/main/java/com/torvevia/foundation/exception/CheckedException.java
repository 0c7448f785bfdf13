/* Stand-in for the foundation library's com.torvevia.foundation.exception.CheckedException (not in the tree, not served
 * by any registry): a checked exception whose message is the pattern of messageId in the resource bundle bundleName,
 * formatted with the arguments (MessageFormat). Without bundle or key the message is messageId and the arguments. */
package com.torvevia.foundation.exception;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class CheckedException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String bundleName;
    private final String messageId;
    private final Object[] arguments;
    private final transient ClassLoader loader;

    public CheckedException(String bundleName, String messageId, Object[] arguments) {
        this(bundleName, messageId, arguments, null, null);
    }

    public CheckedException(String bundleName, String messageId, Object[] arguments, Throwable cause) {
        this(bundleName, messageId, arguments, null, cause);
    }

    /** No bundle: the message comes from constructErrorMessage with a null bundle. */
    public CheckedException(String messageId, Object[] arguments, ClassLoader loader, Throwable cause) {
        this(null, messageId, arguments, loader, cause);
    }

    private CheckedException(String bundleName, String messageId, Object[] arguments, ClassLoader loader,
            Throwable cause) {
        super(messageId, cause);
        this.bundleName = bundleName;
        this.messageId = messageId;
        this.arguments = arguments;
        this.loader = loader;
    }

    /** Formats mask with the arguments; subclasses may build the message otherwise. */
    protected String constructErrorMessage(ResourceBundle rb, Locale locale, String mask) {
        return format(mask, locale, arguments);
    }

    public String getMessage() {
        Locale locale = Locale.getDefault();
        ResourceBundle rb = bundle(bundleName, locale, loader != null ? loader : getClass().getClassLoader());
        return constructErrorMessage(rb, locale, mask(rb, messageId, arguments));
    }

    static ResourceBundle bundle(String name, Locale locale, ClassLoader loader) {
        try {
            return name == null ? null : ResourceBundle.getBundle(name, locale, loader);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    /** The pattern of id in rb, else id followed by a placeholder per argument. */
    static String mask(ResourceBundle rb, String id, Object[] args) {
        try {
            if (rb != null) {
                return rb.getString(id);
            }
        } catch (MissingResourceException e) {
            // falls back below
        }
        StringBuilder sb = new StringBuilder(String.valueOf(id));
        for (int i = 0; args != null && i < args.length; i++) {
            sb.append(" {").append(i).append('}');
        }
        return sb.toString();
    }

    static String format(String mask, Locale locale, Object[] args) {
        try {
            return new MessageFormat(mask, locale).format(args == null ? new Object[0] : args);
        } catch (IllegalArgumentException e) {
            return mask;
        }
    }
}
