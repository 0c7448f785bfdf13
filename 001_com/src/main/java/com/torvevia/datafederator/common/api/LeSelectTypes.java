/*
 * Maps the twelve SQL type codes used here to their upper-case names and back. typeName and
 * typeByName cover the same twelve codes, so converting a code to a name and back returns the
 * original code. isSupported accepts exactly that set. A caller can therefore test a code with
 * isSupported before converting it, instead of catching the IllegalArgumentException that both
 * converters throw for anything else.
 */
package com.torvevia.datafederator.common.api;

import java.util.Locale;

/**
* This class contains the SQL types supported by LeSelect. They are consistent
* with java.sql.Types for the moment
*/
public class LeSelectTypes
{
    /**
     * Each value equals the java.sql.Types constant of the same name, so these codes can be passed
     * straight to JDBC calls.
     */
    public static final int BIT = -7;
    public static final int INTEGER = 4;
    public static final int DOUBLE = 8;
    public static final int DECIMAL = 3;
    public static final int VARCHAR = 12;
    public static final int LONGVARBINARY = -4;    //in java.sql.types, this is called LONGVARBINARY
    public static final int BLOB = 2004;
    public static final int TIMESTAMP = 93;
    public static final int TIME = 92;
    public static final int DATE = 91;
    public static final int NULL = 0;
    public static final int OTHER = 1111;


    /**
    * Convert any LeSelect type to a suitable SQL Name
    * @return the name string.
    */
    public static String typeName( int t ) throws IllegalArgumentException
    {
        // Any code outside the twelve cases reaches default and throws an IllegalArgumentException
        // with no message, for example Types.CHAR (1).
        switch ( t )
        {
            case VARCHAR:
                return "VARCHAR";
            case BIT:
                return "BIT";
            case INTEGER:
                return "INTEGER";
            case DOUBLE:
                return "DOUBLE";
            case DATE:
                return "DATE";
            case TIME:
                return "TIME";
            case TIMESTAMP:
                return "TIMESTAMP";
            case DECIMAL:
                return "DECIMAL";
            case NULL:
                return "NULL";
            case OTHER:
                return "OTHER";
            case LONGVARBINARY:
                return "LONGVARBINARY";
            case BLOB:
                return "BLOB";
            default:
                throw new IllegalArgumentException( );
        }
    }

    /**
    * Convert any SQL Name to a LeSelect type
    * @return the type value.
    */
    public static int typeByName( String strType ) throws IllegalArgumentException
    {
        // Upper-casing with the English locale makes matching case-insensitive, so "varchar" gives
        // 12. A fixed locale avoids locale-specific case rules changing letters such as 'i'. A
        // null argument throws NullPointerException here.
        String utype = strType.toUpperCase(Locale.ENGLISH);
        if( utype.equals("VARCHAR" ) )
            return VARCHAR;
        if( utype.equals("BIT" ) )
            return BIT;
        if( utype.equals("INTEGER" ) )
            return INTEGER;
        if( utype.equals("DOUBLE" ) )
            return DOUBLE;
        if( utype.equals("DECIMAL" ) )
            return DECIMAL;
        if( utype.equals("DATE" ) )
            return DATE;
        if( utype.equals("TIME" ) )
            return TIME;
        if( utype.equals("TIMESTAMP" ) )
            return TIMESTAMP;
        if( utype.equals("LONGVARBINARY" ) )
            return LONGVARBINARY;
        if( utype.equals("BLOB" ) )
            return BLOB;
        if( utype.equals("NULL" ) )
            return NULL;
        if( utype.equals("OTHER" ) )
            return OTHER;
        // The name is compared exactly after upper-casing, so surrounding spaces or a length
        // suffix such as "VARCHAR(10)" end here.
        throw new IllegalArgumentException();
    }

    /**
    * Check support of the SQL Type
    * return boolean
    */
    public static boolean isSupported(int sqlType) {
        // This list must stay the same as the cases in typeName, so that isSupported(t) is true
        // exactly when typeName(t) returns a name.
        switch ( sqlType ) {
            case VARCHAR:
            case BIT:
            case INTEGER:
            case DOUBLE:
            case DATE:
            case TIME:
            case TIMESTAMP:
            case DECIMAL:
            case NULL:
            case OTHER:
            case LONGVARBINARY:
            case BLOB:
                return true;
        }
        return false;
    }
}
