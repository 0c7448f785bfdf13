/*
 * Holds one field of a result row as its value, column name and the source's null flag. isNull is
 * true when the flag is set or the value is null.
 */
package com.torvevia.datafederator.sourcedefiner.connection;

public class Column
{
    Object value;
    String name;
    boolean isNull;

    Column( Object value, String name,boolean isNull )
    {
        this.value = value;
        this.name = name;
        this.isNull = isNull;
    }

    public Object getValue()
    {
        return value;
    }
    
    public boolean isNull()
    {
        return isNull||( value==null );
    }

    public String getName()
    {
        return name;
    }
    
}
