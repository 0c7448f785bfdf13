/*
 * Holds the two XPlan variables that an equality condition compares; both are set once in the
 * constructor and only read through the getters.
 */
package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl;

/**
 * Equality condition between two XPlan variables.
 */
public class XPlanEqualityCondition {
  private XPlanVariable leftVariable;
  private XPlanVariable rightVariable;

  public XPlanEqualityCondition(XPlanVariable pLeftVariable, XPlanVariable pRightVariable) {
    leftVariable = pLeftVariable;
    rightVariable = pRightVariable;
  }
  
  public XPlanVariable getLeftVariable() {
    return leftVariable;
  }
  
  public XPlanVariable getRightVariable() {
    return rightVariable;
  }
}
