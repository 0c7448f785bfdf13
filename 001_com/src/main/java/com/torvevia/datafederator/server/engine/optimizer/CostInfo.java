package com.torvevia.datafederator.server.engine.optimizer;

/**
 * Contains various parameters related to optimization.
 * They depict the quality of the cached information.
 */
public final class CostInfo {
       
    /**
     * parameters values for cost estimation
     */
    static final double CPU_FILTER_FACTOR         = .00010 ;
    static final double CPU_PROJ_FACTOR             = .00000 ;
    static final double CPU_EVAL_FACTOR         = .00010 ;
    static final double CPU_JOIN_FACTOR             = .00010 ;
    static final double JOIN_MULT_FACTOR         = 1. ;
    static final double OJOIN_MULT_FACTOR       = 1. ;
    /**
     * Selectivities are multipliers on cardinality; an equality keeps 60% of the rows and a
     * non-equality keeps 90%.
     */
    static final double SEL_EQUALITY             = 0.6;
    static final double SEL_NON_EQUALITY         = 0.9;
    
	static final double CPU_DISTINCT_FACTOR     = .00010 ;
    static final double SEL_DISTINCT             = 0.9;
  
    static final double SEL_GROUP                = 0.9 ;
      
    static final double HASH_PARTITION_SIZE     = 1000. ;
    
 
    /**
     * The cost of the corresponding planNode
     */
    private double cost;
    
    /**
     * The cardinality of the corresponding planNode
     */
    private long cardinality;

    /**
     * the size of each tuple of this node in bytes
	 */
    private int tupleSize;


	/**
	 * See {@link CostInfo#cost}
	 * @return cost
	 */
	public double getCost() {
		return cost;
	}

	/**
	 * See {@link CostInfo#cardinality}
	 * @return cardinality
	 */
	public long getCardinality() {
		return cardinality;
	}

	/**
	 * See {@link CostInfo#tupleSize}
	 * @return tupleSize
	 */
	public int getTupleSize() {
		return tupleSize;
	}

	/**
	 * See {@link CostInfo#cost}
	 * @param newCost new value for cost
	 */
	void setCost(double newCost) {
		this.cost = newCost;
	}

	/**
	 * See {@link CostInfo#cardinality}
	 * @param newCardinality new value for cardinality
	 */
	void setCardinality(long newCardinality) {
		this.cardinality = newCardinality;
	}

	/**
	 * See {@link CostInfo#tupleSize}
	 * @param newTupleSize new value for tupleSize
	 */
	void setTupleSize(int newTupleSize) {
		this.tupleSize = newTupleSize;
	}

	/**
	 * This method adds <code>increment</code> to {@link CostInfo#cost}
	 * @param increment
	 */
	void addCost(double increment) {
		this.cost += increment;
	}

	/**
	 * This method adds <code>increment</code> to {@link CostInfo#cardinality}
	 * @param increment
	 */
	void addCardinality(long increment) {
		this.cardinality += increment;
	}

	/**
	 * This method adds <code>increment</code> to {@link CostInfo#tupleSize}.
	 * @param increment
	 */
	void addTupleSize(int increment) {
		this.tupleSize += increment;
	}

	/**
	 * This method multiplies {@link CostInfo#cardinality} by <code>factor</code>
	 * @param factor
	 */
	void multiplyCardinality(double factor) {
		// The product is truncated toward zero, so for example a cardinality of 5 multiplied by
		// 0.9 gives 4, and small cardinalities can drop to 0.
		this.cardinality = (long) (this.cardinality * factor);
	}

	/**
	 * This method adds to {@link CostInfo#cost} <code>factor</code> multiplied by the current cardinality
	 * @param factor
	 */
	void addTupleFactor(double factor) {
		// Adds a cost per tuple, for example a cardinality of 1000 with CPU_FILTER_FACTOR 0.0001
		// adds 0.1.
		this.cost += cardinality * factor;
	}

	CostInfo(
			double theCost,
			long theCardinality,
			int theTupleSize) {
		this.cost        = theCost;
		this.cardinality = theCardinality;
		this.tupleSize   = theTupleSize;
	}


}
