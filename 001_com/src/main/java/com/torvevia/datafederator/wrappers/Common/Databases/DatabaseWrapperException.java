/*
 * Exception for database wrapper errors, built from DatabaseWrapperExceptionHelper.COMPONENT, a
 * message key and its arguments; its package-private constructors restrict creation to this
 * package.
 */
package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.wrappers.Common.CommonWrapperException;

import java.sql.SQLException;

public class DatabaseWrapperException extends CommonWrapperException
{
    DatabaseWrapperException(String messageKey, Object[] arguments)
    {
        super(DatabaseWrapperExceptionHelper.COMPONENT, messageKey, arguments);
    }
    
    DatabaseWrapperException(String messageKey, Object[] arguments, SQLException e)
    {
        super(DatabaseWrapperExceptionHelper.COMPONENT, messageKey, arguments);
        // The SQLException is chained through the inherited setNextException, not set as the
        // Throwable cause.
        setNextException(e);
    }
}
