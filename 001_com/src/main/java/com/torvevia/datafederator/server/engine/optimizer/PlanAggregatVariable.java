/*
 * Describes a plan variable whose value comes from applying an aggregate function to an input
 * variable, possibly under a distinct clause.
 */
package com.torvevia.datafederator.server.engine.optimizer;

/**
 * @brief Interface for aggregate plan variables
 */
public interface PlanAggregatVariable
    extends PlanVariable{

  public boolean hasEvalInputVar();
  public int getAggregateFunction();
  public boolean getDistinctClause();
  public boolean isDuplicateSensitive();
  public PlanVariable getInputVariable();
  public int hashCode();
  public boolean equals(Object other);
}
