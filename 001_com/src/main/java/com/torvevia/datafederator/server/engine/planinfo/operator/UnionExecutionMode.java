package com.torvevia.datafederator.server.engine.planinfo.operator;

/**
 *
 * This class is the union operator execution mode
 */
public enum UnionExecutionMode
{
    /**
     * SEQUENTIAL : execute each sub-branch and concatenate the results one after another.
     */
    SEQUENTIAL,
 
    /**
     * PARALLEL : execute all the plan sub-branches in parallel and concatenate their results.  
     */
    PARALLEL
}
