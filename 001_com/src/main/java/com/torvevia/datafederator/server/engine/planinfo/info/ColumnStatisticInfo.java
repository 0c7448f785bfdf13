/*
 * Pairs a column reference with its distinct-value count. TableStatisticInfo fills it and leaves
 * the count null when the number is unknown.
 */
package com.torvevia.datafederator.server.engine.planinfo.info;

public class ColumnStatisticInfo
{

    //column reference
    private ColumnRef columnRef;

    //number of distinct values
    private Long distinctValueNumber;

    public void setDistinctValueNumber(Long distinctValueNumber)
    {
        this.distinctValueNumber = distinctValueNumber;
    }
    
    public Long getDistinctValueNumber()
    {
        return this.distinctValueNumber;
    }
    
    public void setColumnRef(ColumnRef colRef)
    {
        this.columnRef = colRef;
    }
    
    public ColumnRef getColumnRef()
    {
        return this.columnRef;
    }

}
