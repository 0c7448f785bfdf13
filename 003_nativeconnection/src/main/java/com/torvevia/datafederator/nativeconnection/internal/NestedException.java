/*
 * Unchecked exception that lets checked exceptions pass through code that cannot declare them.
 * create returns runtime exceptions unchanged and wraps all others. The constructors fill a
 * missing message from the cause chain.
 */
package com.torvevia.datafederator.nativeconnection.internal;

public final class NestedException extends RuntimeException {

    private static final long serialVersionUID = 4541479085084461213L;
  
    /**
     * A null argument fails the instanceof test, so it becomes a NestedException with a null cause
     * and an empty message.
     */
    public static RuntimeException create (Throwable exception) {
        RuntimeException runtime;
        if (exception instanceof RuntimeException) {
            runtime = (RuntimeException) exception;
        }
        else {
            runtime = new NestedException (exception);
        }
        return runtime;
    }
  
    /**
     * Walks down the cause chain until it finds a non-empty message. For example, a null message
     * with a cause that has no message, whose own cause says "disk full", yields "disk full"; if
     * no message is found, the result is "".
     */
    private static String getMessage (String message, Throwable cause) {
        while (message == null || message.length () == 0) {
            if (cause == null) {
                break;
            }
            message = cause.getMessage ();
            cause = cause.getCause ();
        }
        return message == null ? "" : message;
    }

    /**
     * Convenience constructor.
     */
    public NestedException (Throwable cause) {
        this (null, cause);
    }

    /**
     * Create new instance of NestedException.
     */
    public NestedException (String message, Throwable cause) {
        super (getMessage (message, cause), cause);
    }
}
