package com.torvevia.datafederator.spi.wrapper;

/**
 * Interface for access to the values of the parameters used in a query.
 * Wrappers need this information to define the data types of the values
 * assigned to the parameters of queries.
 *
 * This interface will be used by queries that contain only bindings in the where clause.
 * The index used to access a parameter will be the index in the column metadata.
 */
public interface WhereClauseBindings
{
    /**
     * Upper bound for the index passed to getColumn, getTable and getType.
     */
    public int getCount();
    public int getColumn( int index );
    public int getTable( int index );
    public int getType( int index );
}
