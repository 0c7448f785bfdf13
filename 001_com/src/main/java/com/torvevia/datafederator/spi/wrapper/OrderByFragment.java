package com.torvevia.datafederator.spi.wrapper;

/**
 * Interface for writing the ORDER BY clause of SQL statements.
 */
public interface OrderByFragment
{
    /**
     * The boolean selects the sort direction of the column being added.
     */
    public void addColumn( String parameter1, boolean parameter2 );
    public String getFragmentString();
}
