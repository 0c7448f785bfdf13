package com.torvevia.datafederator.server.engine.request.handler;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Exception thrown by request handlers.
 */
public class RequestHandlerException extends LeSelectException
{

    /**
     * Fixed serial version for serialization compatibility.
     */
    private static final long serialVersionUID = 6942599564851764338L;

    /**
     * Creates a new instance of <code>RequestHandlerException</code> from a
     * message key an some arguments.
     * @param component the error component
     * @param messageKey the error message key
     * @param arguments the arguments to the message
     */
    public RequestHandlerException(Component component, String messageKey, Object... arguments)
    {
        super(component, messageKey, arguments);
    }

    /**
     * Creates a new instance of <code>RequestHandlerException</code> from a
     * underlying exception.
     * @param component the error component
     * @param messageKey the error message key
     * @param cause the exception cause
     */
    public RequestHandlerException(Component component, String messageKey, Exception cause)
    {
        super(component, messageKey, cause);
    }

    /**
     * Creates a new instance of <code>RequestHandlerException</code> from a
     * underlying exception.
     * @param component the error component
     * @param messageKey the error message key
     * @param cause the exception cause
     * @param param the first argument to the message key
     */
    public RequestHandlerException(Component component, String messageKey, Exception cause, Object param)
    {
        // The single parameter is passed before the cause to fit the order of the superclass
        // constructor.
        super(component, messageKey, param, cause);
    }

    /**
     * Creates a new instance of <code>RequestHandlerException</code> from a
     * message key with one argument.
     * @param component the error component
     * @param messageKey the error message key
     * @param param the first argument to the message key
     */
    public RequestHandlerException(Component component, String messageKey, Object param)
    {
        super(component, messageKey, param);
    }

    /**
     * Creates a new instance of <code>RequestHandlerException</code> from a
     * message key and an underlying exception.
     * @param component the error component
     * @param messageKey the error message key
     * @param cause the exception cause
     * @param params the parameters to the message key
     */
    public RequestHandlerException(Component component, String messageKey, Exception cause, Object... params)
    {
        // The parameter array is passed before the cause and is treated as one argument.
        super(component, messageKey, params, cause);
    }

    /**
     * Creates a new instance of <code>RequestHandlerException</code> from a
     * message key.
     * 
     * @param component
     *            the error component
     * @param messageKey
     *            the error message key
     */
    public RequestHandlerException(Component component, String messageKey)
    {
        super(component, messageKey);
    }

}
