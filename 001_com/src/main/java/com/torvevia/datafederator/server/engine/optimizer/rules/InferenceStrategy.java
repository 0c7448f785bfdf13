package com.torvevia.datafederator.server.engine.optimizer.rules;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * <p>Title: InferenceStrategy</p>
 * <p>Description: This class describes a query plan inference strategy - a pipeline of inference stages.</p>
 */
public class InferenceStrategy {

    /**
     * The inference stages of the strategy.
     */
    private List stages;

    /**
     * Creates a new Strategy.
     *@param orderedStages of this strategy
     */
    InferenceStrategy(final InferenceStage[] orderedStages) {
        super();

        // The stage order given here is the execution order that getStage indexes into. Like
        // InferenceStageImpl, this is a fixed-size view backed by the caller's array.
        this.stages = Arrays.asList(orderedStages);
    }

    /**
     * Retrieves the inference stage at the given index.
     *@param index of the stage to be retrieved
     *@return The <index>th InferenceStage of the strategy.
     */
    InferenceStage getStage(final int index) {
        // An index outside 0..getStagesCount()-1 throws IndexOutOfBoundsException; callers must
        // stay in range.
        return (InferenceStage) stages.get(index);
    }

    /**
     * @return the number of stages in this strategy.
     */
    public int getStagesCount() {
        return stages.size();
    }

    /**
     * This method serves for logging purposes - get a displayable version of the strategy.
     *
     *@return A string representing the inference strategy.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("STRATEGY contains stages: \n");

        for (int i = 0; i < stages.size(); i++) {
            final InferenceStage stage = (InferenceStage) stages.get(i);
            sb.append("STAGE " + i + " ");
            sb.append(stage.toString());
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Lists the rule names of the last stage, each followed by "; ". On a strategy with no stages
     * the index is -1 and the get call throws.
     */
    public String getLastStageAsString() {
        StringBuffer sb = new StringBuffer();

        // fetch the final stage
        InferenceStage lastStage = (InferenceStage) stages.get(stages.size() - 1);
        Iterator<InferencePlanRule> it = lastStage.rulesIterator();

        // append the name of each rule
        while (it.hasNext()) {
            sb.append(it.next().getName());
            sb.append("; ");
        }

        return sb.toString();
    }

    /**
     * Out-of-range stage numbers at or above the count return a message instead of throwing. A
     * negative stageNumber is not caught and throws from the list.
     */
    public String getStageAsString(int stageNumber) {
        if (stageNumber >= stages.size()) {
            return "Stage[" + stageNumber + "] does not exist.";
        }

        StringBuffer sb = new StringBuffer();

        // fetch the requested stage
        InferenceStage stage = (InferenceStage) stages.get(stageNumber);
        Iterator<InferencePlanRule> it = stage.rulesIterator();

        // append the name of each rule
        while (it.hasNext()) {
            sb.append(it.next().getName());
            sb.append("; ");
        }

        return sb.toString();
    }
} // end InferenceStrategy
