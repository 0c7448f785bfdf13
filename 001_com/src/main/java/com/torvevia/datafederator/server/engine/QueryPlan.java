package com.torvevia.datafederator.server.engine;

/**
 * <code>QueryPlan</code> represents a plan.
 * It is a tree hierarchy.
 *
 * Provides utility methods to display a plan.
 */
public interface QueryPlan {
    /**
     * Returns this instance of QueryPlan represented as a Dot language description.
     * @param dotLayout (output)
     * @param labelId (input), start at 0.
     * @return lastId (output) (id of the last QueryPlanNode)
     */
    public abstract int toDotString(StringBuffer dotLayout, int labelId);

    /**
     * Plain text form of the plan.
     */
    @Override
    public abstract java.lang.String toString();

    /**
     * Indented text form of the plan; printEstimatedCost adds cost figures.
     */
    public abstract java.lang.String toIndentedString(boolean printEstimatedCost);
}
