package com.torvevia.datafederator.common.api;

import java.sql.Statement;

/**
 * A JDBC statement whose query methods return LSResultSet and throw LSDriverException.
 */
public interface LSStatement extends Statement
{
    /**
    * Executes the SQL statement in the specified debug name context.
    * Remember you may declare a <i>catchWarnings</i> block before receiving this ResultSet !
    * @param sql the SQL statement
    * @param debugName the debug string associated to the execution
    * @return Returns one ResultSet object.
    * @exception LSDriverException on error
    */
    LSResultSet lsExecuteQuery(String sql, String debugName) throws LSDriverException;

    /**
    * Executes the SQL statement with RSObserver awareness.
    * The observer will be notified once the statement is prepared, and again at the execution time.
    * In this case the Observer will be notified with null parameters as no resultset is already produced.
    * @param sql the SQL statement
    * @param rso statement observer
    * @return Returns one ResultSet object.
    * @exception LSDriverException on error
    */
    LSResultSet lsExecuteQuery(String sql, RSObserver rso) throws LSDriverException;

    /**
    * Executes the SQL statement.
    * Remember you may declare a <i>catchWarnings</i> block before receiving this ResultSet !
    * @param sql the SQL statement
    * @return Returns one ResultSet object.
    * @exception LSDriverException on error
    */
    LSResultSet lsExecuteQuery(String sql) throws LSDriverException;

    /**
    * Get the currently active result set: mimic java.sql.Statement behaviour but casts in an LeSelect ResultSet.
    * @return the current result as a <code>ResultSet</code> object or <code>null</code> if
    * the result is an update count or there are no more results
    * @exception LSDriverException on error
    * @see #execute
    */
    LSResultSet lsGetResultSet() throws LSDriverException;

    /**
    * Explicitly closes the LeSelect statement.
    */
    void lsClose();
}
