package com.torvevia.datafederator.server.metadata.repository;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.server.metadata.MetaDataException;

/**
 * Exception to be thrown due to a statistics problem
 */
public class StatisticsRepositoryException extends MetaDataException {

    /**
     * Kept at 1 so that serialized instances stay compatible for as long as the fields do not
     * change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates an exception with a detail cause.
     * 
     * @param component
     *            The component in which the exception occurred.
     * @param key
     *            The message key (not null).
     * @param cause
     *            The source caught exception which causes this
     *            exception.
     * @param parameters
     *            Some parameters can be passed to build the exception.
     */
    public StatisticsRepositoryException(Component component, String key,
            Exception cause, Object... parameters)
    {
        // Keeps the caught exception as the cause, and uses the parameters to build the message
        // for the key.
        super(component, key, cause, parameters);
    }

    /**
     * Use this form when there is no underlying exception to pass on.
     */
    public StatisticsRepositoryException(Component component, String key,
            Object... parameters)
    {
        super(component, key, parameters);
    }

    /**
     * Use this form when the message takes no parameters.
     */
    public StatisticsRepositoryException(Component component, String key)
    {
        super(component, key);
    }

}
