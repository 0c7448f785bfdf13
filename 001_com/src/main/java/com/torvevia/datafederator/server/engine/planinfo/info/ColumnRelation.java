package com.torvevia.datafederator.server.engine.planinfo.info;

import java.util.List;

/**
 * A relation is defined by a column where many key values defined by another column.
 * The many columns can be in the same storage table as one column or be in different source tables as the one column.
 */
public class ColumnRelation
{
    //column used as first key of the relation in many to one relationship
    private ColumnRef one;

    //list of column used as second key of the relation in many to one relationship
    private List<ColumnRef> many;

    /**
     * No check is made that the one column is absent from the many list.
     */
    public void setOne(ColumnRef one)
    {
        this.one = one;
    }
    
    public ColumnRef getOne()
    {
        return this.one;
    }
    
    /**
     * The list is stored by reference, not copied.
     */
    public void setMany(List<ColumnRef> many)
    {
        this.many = many;
    }
    
    public List<ColumnRef> getMany()
    {
        return this.many;
    }
}
