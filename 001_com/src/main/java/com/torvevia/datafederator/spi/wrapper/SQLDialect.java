package com.torvevia.datafederator.spi.wrapper;

import java.util.Locale;

/**
* Interface represents a SQLDialect, used by the Query Restructurer to write
* SQL statements using the target SQL dialect syntax and specificities.
*/
public interface SQLDialect
{
    public SelectFragment createSelectFragment();
    /**
     * joinType takes one of the JoinFragment join type constants.
     */
    public JoinFragment createJoinFragment( int joinType, boolean delayed );
    public OrderByFragment createOrderByFragment();
    public SubQueryFragment createSubQueryFragment();
    /** Get an extra part of the SQL Statement, if needed, for the described node */
    public String getExtraFragment (int type, Locale locale);
    public UpdateFragment createUpdateFragment();

    /**
     * Lets the restructurer choose between XML and plain SQL generation paths.
     */
    public boolean isXML();
    /**
     * @return true if this dialect is the SAP NetWeaver BI dialect
     */
    public boolean isSAPNWBI();
}
