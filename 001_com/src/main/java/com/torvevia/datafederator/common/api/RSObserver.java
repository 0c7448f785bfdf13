package com.torvevia.datafederator.common.api;

/**
* The RSObserver interface should be implemented by any class willing to reflect the life cycle of a LeSelect result set returned by an execution statement.
*/
public interface RSObserver
{
    /**
    * Updates the result of the last executed statement
    * @param rs the open result set ; rs may be null if the resultset has not yet been created in case of an event happenned before the execution step of a statement.
    */
    void update(LSResultSet rs);
}
