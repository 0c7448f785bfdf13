package com.torvevia.datafederator.server.engine.commands;

import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceStage;

/**
 * An optimisation trace is a stage in an optimisation process.
 * It gathers :<br/>
 * <ul>
 *  <li/>an identifier,
 *  <li/>the stage (prepare, localize, ...)
 *  <li/>the rule which created this trace,
 *  <li/>the plan resulting from the application of this rule
 * </ul>
 */
public class OptimizationTrace {
    /**
     * Number of this trace within the optimisation run, as supplied by the caller.
     */
    protected int stageNumber;
    protected InferenceStage stage;
    protected InferencePlanRule rule;
    protected PlanNode plan;

    /**
     * Constructor
     *
     */
    public OptimizationTrace(int stageNumber, InferenceStage stage, InferencePlanRule rule, PlanNode plan) {
        this.stageNumber = stageNumber;
        this.stage = stage;
        this.rule = rule;
        this.plan = plan;
    }

    /**
     * @return the stageNumber
     */
    public int getStageNumber() {
        return stageNumber;
    }

    /**
     * @return the stage
     */
    public InferenceStage getStage() {
        return stage;
    }

    /**
     * @return the rule
     */
    public InferencePlanRule getRule() {
        return rule;
    }

    /**
     * @return the plan
     */
    public PlanNode getPlan() {
        return plan;
    }

}
