package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.engine.OrderByTerm;

/**
 * This class implements the OrderByTerm object.
 * 
 */
public class OrderByTermImpl implements OrderByTerm
{

    /**
     * The index refers to a column of the node's metadata, not a position in the select text.
     */
    private int indexInMetaData = 0;

    private boolean ascending = false;

    /**
     * Create an OrderBy term
     * 
     * @param indexInMetaData index of the ordered column in the metadata
     * @param ascending true for an ascending order
     */
    public OrderByTermImpl(int indexInMetaData, boolean ascending)
    {
        super();
        this.indexInMetaData = indexInMetaData;
        this.ascending = ascending;
    }

    public int getIndex()
    {
        return indexInMetaData;
    }

    public boolean isAscending()
    {
        return this.ascending;
    }


    public String toString()
    {
        String sense = null;
        // A term built with ascending false prints [DESC].
        if (ascending)
            sense = " [ASC]";
        else
            sense = " [DESC]";

        return "Index = " + indexInMetaData + sense;
    }
}
