package com.torvevia.datafederator.spi.wrapper;

/**
 * Interface for access to the description of the FROM clause of a query.
 */
public interface FromClause
{
    /**
     * Upper bound for the index passed to getTableName.
     */
    public int getTableCount();
    public String getTableName( int index );
}
