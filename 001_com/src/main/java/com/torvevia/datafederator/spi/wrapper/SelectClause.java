package com.torvevia.datafederator.spi.wrapper;

import java.sql.SQLException;

/**
 * Interface for access to the description of the SELECT clause of a query.
 *
 * This interface will not be used to process complex queries or queries with nested expressions.
 * Where it will be used, the SELECT clause must be composed of expressions on columns and constants.
 */
public interface SelectClause
{
    public int getColumnCount();
    public String getColumnExpression( int index );
    /**
     * When this is false, getTable and getColumn may not identify a plain column for that index.
     */
    public boolean isSimpleVariable( int index );
    /**
     * Declares SQLException, so resolving a projection to a table can fail for complex
     * expressions.
     */
    public int getTable( int index ) throws SQLException;
    public int getColumn( int index ) throws SQLException;
}
