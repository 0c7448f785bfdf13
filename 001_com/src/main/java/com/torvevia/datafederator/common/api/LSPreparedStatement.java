package com.torvevia.datafederator.common.api;

import java.sql.PreparedStatement;

/**
 * A prepared statement that returns LeSelect result sets and also offers the LSStatement query
 * methods.
 */
public interface LSPreparedStatement extends PreparedStatement, LSStatement
{
    /**
    * Automatically get the result of the statement execution.
    * Remember you may declare a <i>catchWarnings</i> block before receiving this ResultSet !
    * @return Executes the parsed SQL statement.
    * @exception LSDriverException on error
    */
    LSResultSet lsExecuteQuery() throws LSDriverException;

    /**
    * Executes the SQL statement with RSObserver awareness.
    * The observer will be notified once the statement is prepared, and again at the execution time.
    * In this case the Observer will be notified with null parameters as no resultset is already produced.
    * @param rso statement observer
    * @exception LSDriverException on error
    * @return Executes the parsed SQL statement.
    */
    LSResultSet lsExecuteQuery(RSObserver rso) throws LSDriverException;

    /**
    * Explicitly closes the LeSelect prepared statement.
    */
    @Override
    void lsClose();

    /**
    * Sets the designated parameter without capability checking.
    * Used for LeSelect-related interface capabilities like Cached
    * Column Management.
    * @see com.torvevia.datafederator.common.api.LSPreparedStatement#setNull
    * @param parameterIndex the first parameter is 1, the second is 2, ...
    * @param x the parameter value
    * @param sqlType SQL type code defined by <code>java.sql.Types</code>
    * @exception LSDriverException on error
    */
    void setInternal( int parameterIndex, Object x, int sqlType) throws LSDriverException;
}
