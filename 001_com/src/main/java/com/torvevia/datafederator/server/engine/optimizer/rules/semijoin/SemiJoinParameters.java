package com.torvevia.datafederator.server.engine.optimizer.rules.semijoin;

/**
 * This class represents the configurable aspects of the Semi-join rule.
 */
public class SemiJoinParameters {

    /**
     * minCardinality is the least cardinality that triggers a semijoin; reductionFactor is the
     * least reduction needed to choose a semijoin plan.
     */
    public SemiJoinParameters (long minCardinality, double reductionFactor)
    {
        this.minCardinality = minCardinality;
        this.reductionFactor = reductionFactor;
    }
    /**
     * The minimum cardinality to trigger a semijoin
     */
    private long minCardinality;

    /**
     * The minimum reduction factor required to enable
     *   semi join (or picking the plan that uses semijoin)
     */
    private double reductionFactor;



    public long getMinCardinality () {
        return minCardinality;
    }
    /**
     * The setters let the thresholds change after construction; no range check is done.
     */
    public void setMinCardinality (long minCardinality) {
        this.minCardinality = minCardinality;
    }
    public double getReductionFactor () {
        return reductionFactor;
    }
    public void setReductionFactor (double reductionFactor) {
        this.reductionFactor = reductionFactor;
    }
}
