package com.torvevia.datafederator.common.api;

import java.sql.ResultSet;

/**
 * A JDBC result set narrowed to LeSelect types, with an explicit close and an open-state check.
 */
public interface LSResultSet extends ResultSet
{
    /**
    * Indicates the opened state of the result set
    * @return True if the result set has not yet been closed
    */
    boolean isOpened();

    /**
    * Moves the cursor to the next row of the result set.
    * @return true if the new current row is valid, false if there are no more rows
    * @exception LSDriverException on error
    */
    @Override
    boolean next() throws LSDriverException;

    /**
    * Returns the metadata of the result set
    * @return the LeSelect metadata of the result set
    * @exception LSDriverException on error
    */
    LSResultSetMetaData lsGetMetaData() throws LSDriverException;

    /**
    * Explicitly close the LeSelect Result Set.
    */
    void lsClose();
}
