package com.torvevia.datafederator.spi.wrapper;

import java.sql.SQLException;

/**
 * Interface for access to the description of the WHERE clause of a query.
 *
 * This interface will be used to access complex non-structured conditions
 * or conditions on data source specific information.
 */
public interface WhereClause
{
    public boolean hasParameters();
    public int getParameterCount();
    /**
     * When this is true, getBindings describes every parameter in the clause.
     */
    public boolean hasOnlyBindings();
    public WhereClauseBindings getBindings() throws SQLException;
    public String getWhereClause();
}
