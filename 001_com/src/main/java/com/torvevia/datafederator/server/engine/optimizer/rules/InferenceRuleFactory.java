package com.torvevia.datafederator.server.engine.optimizer.rules;

/**
 * A factory for the inference strategies applied on the query plan.
 */
public interface InferenceRuleFactory
{
    /**
     * create the default strategy
     * 
     * @return the default strategy
     */
    public InferenceStrategy getInferenceStrategy();

    /**
     * create a strategy limited to the first stageNumber stages
     * 
     * @param theStrategy
     *            strategy to truncate
     * @param stageNumber
     *            number of stages to keep in strategy
     * 
     * @return the truncated strategy
     */
    public InferenceStrategy getInferenceTruncStrategy(InferenceStrategy theStrategy, int stageNumber);

}
