/* Stand-in for the foundation library's com.torvevia.foundation.exception.UncheckedException (not in the tree, not
 * served by any registry): the runtime counterpart of CheckedException, with the same message rules. */
package com.torvevia.foundation.exception;

import java.util.Locale;
import java.util.ResourceBundle;

public class UncheckedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String bundleName;
    private final String messageId;
    private final Object[] arguments;

    public UncheckedException(String bundleName, String messageId, Object[] arguments) {
        this(bundleName, messageId, arguments, null);
    }

    public UncheckedException(String bundleName, String messageId, Object[] arguments, Throwable cause) {
        super(messageId, cause);
        this.bundleName = bundleName;
        this.messageId = messageId;
        this.arguments = arguments;
    }

    protected String constructErrorMessage(ResourceBundle rb, Locale locale, String mask) {
        return CheckedException.format(mask, locale, arguments);
    }

    public String getMessage() {
        Locale locale = Locale.getDefault();
        ResourceBundle rb = CheckedException.bundle(bundleName, locale, getClass().getClassLoader());
        return constructErrorMessage(rb, locale, CheckedException.mask(rb, messageId, arguments));
    }
}
