package com.torvevia.datafederator.spi.wrapper;

/**
 * Interface for the construction of the SQL FROM (and partial WHERE) fragment for a query, in SQL92 syntax.
 */
public interface JoinFragment
{
    /**
     * These values are the join types passed to createJoinFragment and returned by getJoinType.
     */
    public static final int INNER_JOIN=0;
    public static final int LEFT_OUTER_JOIN=1;
    public static final int RIGHT_OUTER_JOIN=2;
    public static final int FULL_OUTER_JOIN=3;
    /** Shorter names of the outer join types, used by the dialect join fragments. */
    public static final int LEFT_JOIN=LEFT_OUTER_JOIN;
    public static final int RIGHT_JOIN=RIGHT_OUTER_JOIN;
    public static final int FULL_JOIN=FULL_OUTER_JOIN;

    public int getJoinType();

    public void addJoin( String parameter1, String parameter2 );
    public void addJoin( String parameter1, String parameter2, String parameter3, long parameter4 );
    public void addCondition( String parameter1 );

    public String getFromFragmentString();
    public String getWhereFragmentString();
}
