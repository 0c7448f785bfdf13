package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.List;
import java.util.Vector;

/**
 * This node represents an aggregate node in an execution plan.
 */
public interface AggregateNode extends PipeNode
{
    /**
     * Returns the variables used in this node
     */
    public List getUsedVariables();

    /**
     * Returns the aggregate variables used by the node
     */
    public List getAggregateVariables();

    /**
     * Sets the aggregate variables used by the node
     */
    public void setAggregateVariables(Vector aggregateVariables);

    /**
     * The number of distinct variables this aggregate uses.
     */
    public int getNumberOfDistinctVariables();

    /**
     * Marks the node as working on ordered input; it may throw LeSelectException.
     */
    public void setOrdered()
            throws LeSelectException;

    /**
     * Tests if links in the group (variables of a group by clause for an Aggregate node)
     * are untrusted
     */
    public boolean isUntrusted();

    public void setUntrusted(boolean untrusted);
}
