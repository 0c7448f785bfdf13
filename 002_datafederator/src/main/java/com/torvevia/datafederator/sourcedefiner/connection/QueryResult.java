/*
 * Holds the rows and column metadata of one executed query, plus a flag saying whether the rows
 * are only part of the result.
 */
package com.torvevia.datafederator.sourcedefiner.connection;

import java.util.List;

public class QueryResult
{
    private List<Tuple> results;
    private List<ColumnMetadataBean> metadata;
    private boolean isPartial = true;

    QueryResult(List<Tuple> results, List<ColumnMetadataBean> metadata, boolean isPartial)
    {
        this.results = results;
        this.metadata = metadata;
        this.isPartial = isPartial;
    }

    public ColumnMetadataBean[] getMetadata()
    {
        // Null metadata yields an empty array; otherwise each call returns a new array, so
        // changing it leaves the stored list untouched.
        if (metadata == null)
        {
            return new ColumnMetadataBean[0];
        }
        else
        {
            return metadata.toArray(new ColumnMetadataBean[metadata.size()]);
        }
    }

    public List<Tuple> getResults()
    {
        return results;
    }
    
    public boolean isPartial()
    {
        return isPartial;
    }
}
