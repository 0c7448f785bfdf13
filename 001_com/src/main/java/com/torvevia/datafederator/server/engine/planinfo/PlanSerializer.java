package com.torvevia.datafederator.server.engine.planinfo;

/**
 * Defines a <code>PlanSerializer</code> interface by which a logical plan
 * serialization into XML format may be managed.
 */
public interface PlanSerializer {
  /**
   * Transforms a logical plan into a particular XML representation.
   * 
   * @param plan a logical plan
   * @param type plan type to handle
   * @return a XML string representation of the plan
   */
  String serialize(AnnotatedPlan plan, String type);
}
