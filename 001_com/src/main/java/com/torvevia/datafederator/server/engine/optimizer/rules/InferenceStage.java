package com.torvevia.datafederator.server.engine.optimizer.rules;

import java.util.Iterator;

/**
 * <p>Title: InferenceStage</p>
 * <p>Description: This interface describes a query plan inference stage - a set of inference rules.</p>
 */
public interface InferenceStage {
    /**
     * This method provides access to the rules of the inference stage.
     *
     * @return An iterator over the (sequentially retrieved) rules of a stage.
     */
    Iterator rulesIterator();

    /**
     * This method returns the number of rules in the inference stage.
     *
     * @return The count of rules in the stage.
     */
    int size();

    /**
     * This method serves for logging purposes - get a displayable version of the stage.
     *
     * @return A string representing the inference stage.
     */
    @Override
    String toString();

} // end InferenceStage
