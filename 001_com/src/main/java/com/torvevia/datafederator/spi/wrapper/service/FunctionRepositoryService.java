package com.torvevia.datafederator.spi.wrapper.service;

/**
 * DataFederator infrastructure service enabling precise information about SQL function
 * to be available in an homogeneous manner independantly of what the source wrapper
 * has told us about that function.
 * 
 */
public interface FunctionRepositoryService
{
    /**
     * To indicate whether the wrapped is sensible to sorting in the case of the given function.
     * 
     * @param funcName The name of the function as seen by the data source.
     * @return True if the results of this function are known to be
     *          locale dependent.
     */
    public boolean isLocaleSensitive(String funcName);

    /**
     * Indicates the wrapper result value of the given function name with 
     * the given arguments.
     * 
     * @param argsTypes.
     * @return The type of the result of this function.
     */
    public int getResultType(String funcName, int[] argsTypes);


    /**
     * To indicate whether this function accepts nulls as arguments to return another
     * null.
     * 
     * @param funcName The name of the function as it appears to users.
     * @return return True if NULL is propagated without errors.
     */
    public boolean propagatesNull(String funcName);    
    
}
