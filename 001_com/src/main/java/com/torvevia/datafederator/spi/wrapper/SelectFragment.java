package com.torvevia.datafederator.spi.wrapper;

/**
 * Interface for the construction of the SELECT clause of a query.
 */
public interface SelectFragment
{
    public void addProjection( String parameter1, String parameter2 );
    public void addProjection( String parameter1 );
    /**
     * The level has no effect on the text produced by DefaultSelectFragment.
     */
    public void setLevel( int parameter1 );
    public void setDistinct( boolean parameter1 );
    public String getFragmentString();
}
