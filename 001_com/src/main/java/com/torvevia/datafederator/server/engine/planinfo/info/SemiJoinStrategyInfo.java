package com.torvevia.datafederator.server.engine.planinfo.info;

import com.torvevia.datafederator.server.engine.planinfo.operator.SourceQueryOp;

/**
 * An atom for the semi-join group-by clause.
 */
public class SemiJoinStrategyInfo
{

    /**
     * the column name
     */
    private String name;

    /**
     * the number of executions
     */
    private int executionCount;

    /**
     * the source query using the filter
     */
    private SourceQueryOp sourceQuery;

    public int getExecutionCount()
    {
        return executionCount;
    }

    public void setExecutionCount(int executionCount)
    {
        this.executionCount = executionCount;
    }

    public SourceQueryOp getSourceQuery()
    {
        return sourceQuery;
    }

    public void setSourceQuery(SourceQueryOp sourceQuery)
    {
        this.sourceQuery = sourceQuery;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public String getName()
    {
        return this.name;
    }
}
