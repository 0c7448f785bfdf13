package com.torvevia.datafederator.common.api;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.common.JdbcException;

import java.util.Locale;

/**
 * The exception class associated to the JDBC driver for LeSelect.
 */
public class LSDriverException extends JdbcException
{
    /**
     * Construct an exception with a simple message.
     * @param reason The text description of the exception.
     */
    public LSDriverException(String reason) {
        // Carries only a message text.
        super(reason);
    }

    /**
     * Overloaded constructor set the errorCode field.
     * @param reason The text description of the exception.
     * @param errorCode The error code associated with the exception.
     */
    public LSDriverException(String reason, int errorCode) {
        // Adds a vendor error code, e.g. one from WarningCodes.
        super( reason, errorCode);
    }

    /**
     * Overloaded constructor to fill the internal error fields of the
     * exception.
     * @param reason The text description of the exception
     * @param SQLState The SQLState of the exception
     * @param errorCode The error code of the exception
     */
    public LSDriverException(String reason, String SQLState, int errorCode) {
        // Sets both the SQLState and the vendor error code.
        super( reason, SQLState, errorCode);
    }

    /**
     * The message is looked up by messageKey for the component in the given locale, then filled
     * with params.
     */
    public LSDriverException(Component component, Locale locale, String messageKey, Object[] params) {
        super(component, locale, messageKey, params);
    }
}
