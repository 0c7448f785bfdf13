/*
 * Factory methods, each building a DatabaseWrapperException from a fixed message key and an
 * argument array in parameter order, all tagged with the shared COMPONENT. The methods return the
 * exception without throwing it, so the caller decides whether to throw.
 */
package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.common.Component;

class DatabaseWrapperExceptionHelper
{
    private final static Object[] VOID = new String[0];
    /**
     * Shared by every DatabaseWrapperException constructor; built from this package and the name
     * "databaseswrapper".
     */
    final static Component        COMPONENT = new Component(DatabaseWrapperExceptionHelper.class.getPackage(), "databaseswrapper");
    
    static DatabaseWrapperException functionCanNotBePushed(String functionName, String schemaName)
    {
        return new DatabaseWrapperException("FUNCTION_CAN_NOT_BE_PUSHED", new Object[] {functionName, schemaName});
    }   

 
    static DatabaseWrapperException incorrectParameterValue(String statement)
    {
        return new DatabaseWrapperException("INCORRECT_PARAMETER_VALUE", new Object[]{statement});
    }

    static DatabaseWrapperException incorrectParameterIntegerExpected(String statement, Exception e)
    {
        // The parse failure is attached with Throwable.initCause, which returns Throwable, so the
        // exception is kept in a typed local and returned as DatabaseWrapperException.
        DatabaseWrapperException ex = new DatabaseWrapperException("INCORRECT_PARAMETER_INTEGER_EXPECTED", new Object[]{statement});
        ex.initCause(e);
        return ex;
    }
    
    static DatabaseWrapperException incorrectParameterIntervalConstant(String statement)
    {
        return new DatabaseWrapperException("INCORRECT_PARAMETER_INTERVAL_CONSTANT", new Object[]{statement});
    }

    static DatabaseWrapperException missingConfigurationFile(String driver)
    {
        return new DatabaseWrapperException("MISSING_CONFIGURATION_FILE", new Object[]{driver});
    }





    /**
     * reason and cause are typed Object and become the second message argument, after the file
     * name.
     */
    static DatabaseWrapperException configurationFileNotFound(String file, Object reason)
    {
        return new DatabaseWrapperException("CONFIGURATION_FILE_NOT_FOUND", new Object[]{file, reason});
    }

    static DatabaseWrapperException cannotReadResourceConfigurationFile(String file, Object cause)
    {
        return new DatabaseWrapperException("IO_ERROR_READING_CONFIGURATION_FILE", new Object[]{file, cause});
    }

    
}
