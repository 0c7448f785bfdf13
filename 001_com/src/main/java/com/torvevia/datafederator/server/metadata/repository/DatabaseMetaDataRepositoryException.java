package com.torvevia.datafederator.server.metadata.repository;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.server.metadata.MetaDataException;

/**
 * Exception thrown by the DatabaseMetaDataRepository class.
 */
public class DatabaseMetaDataRepositoryException extends MetaDataException 
{
    /**
     * Kept at 1 so that serialized instances stay compatible for as long as the fields do not
     * change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception.
     * 
     * @param messageKey
     *            The exception message (key to message bundle).
     */
    public DatabaseMetaDataRepositoryException(String messageKey)
    {
        // Takes only a bundle key, with no component, cause or parameters.
        super(messageKey);
    }

    /**
     * Creates an exception caused by another source exception. The purpose of this constructor is
     * to capture source exception information.
     * 
     * @param component
     *            The component in which the exception is expected.
     * @param messageKey
     *            The exception message (key to message bundle).
     * @param cause
     *            The source caught exception which caused this created exception.
     * @param messageParameters
     *            The message optional parameters.
     */
    public DatabaseMetaDataRepositoryException(Component component, String messageKey,
            Exception cause, Object... messageParameters)
    {
        // The cause is kept with the exception, and the parameters are used to fill in the message
        // looked up by the key.
        super(component, messageKey, cause, messageParameters);
    }

}
