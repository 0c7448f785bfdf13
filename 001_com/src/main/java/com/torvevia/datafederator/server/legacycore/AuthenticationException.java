/*
 * Exception for authentication failures. Each constructor passes its component, message, optional
 * arguments and optional cause unchanged to LeSelectException, so this class adds a distinct type
 * and no behaviour of its own.
 */
package com.torvevia.datafederator.server.legacycore;

import com.torvevia.datafederator.common.Component;

public class AuthenticationException extends LeSelectException {

    public AuthenticationException(final Component component, final String message) {
        super(component, message);
    }

    /**
     * A single message argument; the Object[] overloads carry several arguments for the same
     * message.
     */
    public AuthenticationException(final Component component, final String message, final Object arg) {
        super(component, message, arg);
    }

    public AuthenticationException(final Component component, final String message, final Object[] args) {
        super(component, message, args);
    }

    /**
     * The overloads that take a cause pass the underlying exception on to the superclass together
     * with the message.
     */
    public AuthenticationException(final Component component, final String message, final Exception cause) {
        super(component, message, cause);
    }

    public AuthenticationException(
        final Component component,
        final String message,
        final Object arg,
        final Exception cause) {
        super(component, message, arg, cause);
    }

    public AuthenticationException(
        final Component component,
        final String message,
        final Object[] args,
        final Exception cause) {
        super(component, message, args, cause);
    }

}
