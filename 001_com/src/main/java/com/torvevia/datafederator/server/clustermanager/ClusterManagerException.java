package com.torvevia.datafederator.server.clustermanager;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Signalled when a problem occurs in the cluster manager.
 */
public class ClusterManagerException extends LeSelectException {

    /**
     * Constructs an exception in component code.
     * 
     * @param component
     *            the owner of the error message
     * @param messageKey
     *            key to resources file
     * @param anArguments
     *            message customization arguments, String, Args or Arg[]
     */
    ClusterManagerException(final Component component, final String messageKey, final Object... anArguments) {
        // Arguments are passed as varargs, so a single array argument spreads into separate
        // message arguments.
        super(component, messageKey, anArguments);
    }

    /**
     * Constructs an exception.
     * 
     * @param aComponent
     *            the owner of the error message
     * @param anErrorKey
     *            key to resources file
     * @param aCause
     *            the deeper exception
     */
    ClusterManagerException(final Component aComponent, final String anErrorKey, final Exception aCause) {
        super(aComponent, anErrorKey, aCause);
    }

    /**
     * Constructs an exception.
     * 
     * @param aComponent
     *            the owner of the error message
     * @param anErrorKey
     *            key to resources file
     * @param anArgument
     *            argument for the message arguments
     * @param aCause
     *            the deeper exception
     */
    ClusterManagerException(final Component aComponent, final String anErrorKey, final Exception aCause, final Object anArgument) {
        // The argument is put before the cause here, while this constructor takes the cause first.
        super(aComponent, anErrorKey, anArgument, aCause);
    }

    /**
     * Constructs an exception.
     * 
     * @param aComponent
     *            the owner of the error message
     * @param anErrorKey
     *            key to resources file
     * @param anArgument
     *            argument for the message arguments
     */
    ClusterManagerException(final Component aComponent, final String anErrorKey, final Object anArgument) {
        super(aComponent, anErrorKey, anArgument);
    }

    /**
     * Constructs an exception.
     * 
     * @param aComponent
     *            the owner of the error message
     * @param anErrorKey
     *            key to resources file
     * @param aCause
     *            the deeper exception
     * @param anArguments
     *            message arguments
     */
    ClusterManagerException(final Component aComponent, final String anErrorKey, final Exception aCause, final Object... anArguments) {
        // The varargs array is handed on as one argument in front of the cause.
        super(aComponent, anErrorKey, anArguments, aCause);
    }

    /**
     * Constructs an exception.
     * 
     * @param aComponent
     *            the owner of the error message
     * @param anErrorKey
     *            key to resources file
     */
    ClusterManagerException(final Component aComponent, final String anErrorKey) {
        super(aComponent, anErrorKey);
    }
}
