package com.torvevia.datafederator.server.engine.optimizer;

import java.util.List;

/**
 * This node interface describes classes with the features of the Analytic PartitionBy node in the
 * plan that should be understood at the operator level.
 */

public interface AnalyticPartitionByNode extends PipeNode
{

    /**
     * Getter: get the variables the node uses.
     * 
     * @return the used variables
     */
    List getUsedVariables();

    /**
     * The sort keys, parallel to getOrders by index.
     */
    PlanVariable[] getKeys();

    /**
     * One order code per key returned by getKeys, in the same order.
     */
    int[] getOrders();

    List getAnalyticVariables();
}
