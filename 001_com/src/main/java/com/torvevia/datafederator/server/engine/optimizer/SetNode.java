/*
 * Declares a plan node that combines several subnodes into one output. Each output column is a set
 * variable that maps to the matching column of each subnode, and the node adds hooks for parallel
 * execution, dependent variables and useful-variable mapping.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.List;

public interface SetNode 
  extends 
    PlanNode
{
  public int getSetNodeType();
  
  //
  // IS PARALLEL
  // -----------
  //
    
  public void setIsParallel(boolean isParallel);
  
  public boolean isParallel();
  
  public List getUsedVariables();
  
  public void addDependent(int position, PlanVariable dependent);
  
  public PlanSetVariable getEqualVariable(PlanVariable var);
  
  public boolean hasDisjointSubnodesOn(List variables) throws LeSelectException;

  public List computeUpperVariables(List oldMappedVariables);
  
  public void setVariables(PlanSetVariable[] variables);
}
