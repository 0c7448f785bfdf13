package com.torvevia.datafederator.server.engine.optimizer.rules;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * <p>Title: InferenceStageImpl</p>
 * <p>Description: This class provides a default implementation of a query plan inference stage</p>
 */
public class InferenceStageImpl implements InferenceStage {

    /**
     * The inference rules of the stage.
     */
    private List rules;

    /**
     * Creates a Stage with the given set of rules.
     *
     * @param orderedRules the ordered list of rules returned in this inference stage
     */
    InferenceStageImpl(InferencePlanRule[] orderedRules) {
        super();

        // Arrays.asList keeps the caller's array order, which is the order rulesIterator hands the
        // rules out. The list is fixed-size and backed by the array, so later writes to that array
        // show through here.
        this.rules = Arrays.asList(orderedRules);
    }

    /**
     * This method provides access to the rules of the inference stage.
     *
     * @return An iterator over the rules of a stage.
     */
    @Override
    public Iterator rulesIterator() {
        return rules.iterator();
    }

    /**
     * This method returns the number of rules in the inference stage.
     *
     * @return The count of rules in the stage.
     */
    @Override
    public int size() {
        return rules.size();
    }

    /**
     * This method serves for logging purposes - get a displayable version of the stage.
     *
     * @return A string representing the inference stage.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("contains rules: ");

        // Rule names are separated by ",\n" with no separator after the last one. A stage with no
        // rules prints only the prefix and the final newline.
        for (int i = 0; i < rules.size(); i++) {
            final InferencePlanRule rule = (InferencePlanRule) rules.get(i);
            sb.append(rule.getName());
            if (i < rules.size() - 1) {
                sb.append(",\n");
            }
        }
        sb.append("\n");
        return sb.toString();
    }
} // end InferenceStageImpl
