package com.torvevia.datafederator.server.engine.parsers.ddl;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * This exception is raised when there is an error during a DDL query
 * parsing/execution.
 */
public class DDLParseException extends LeSelectException {

    /**
     * Creates a DDLParseException instance with the a specific message
     * identified by the message key and the passed argument.
     * 
     * @param messageKey
     *            the target DDL Query package exception message
     * @param argument
     *            the argument used to build the message
     */
    public DDLParseException(final Component component,
            final String messageKey, final Object argument) {
        // A single argument is forwarded as one message argument. Use the array form to pass
        // several.
        super(component, messageKey, argument);
    }

    /**
     * Creates a DDLParseException instance with the a specific message
     * identified by the message key and the passed arguments.
     * 
     * @param messageKey
     *            the target DDL Query package exception message
     * @param arguments
     *            the arguments used to build the message
     */
    public DDLParseException(final Component component,
            final String messageKey, final Object[] arguments) {
        // The array order is the order of the message arguments, so callers must keep it fixed per
        // message key.
        super(component, messageKey, arguments);
    }

    /**
     * Creates a DDLParseException instance with the a specific message
     * identified by the message key.
     * 
     * @param messageKey
     *            the target DDL Query package exception message
     */
    public DDLParseException(final Component component, final String messageKey) {
        // For messages that take no arguments; component and key are forwarded unchanged.
        super(component, messageKey);
    }
}
