/*
 * Maps each monitoring category to its public name, which ExecutorCategoryDefFactory uses as the
 * registry key and which QueryCategory and MemoryConsumingOperatorCategory pass to their
 * CategoryDef constructor.
 */
package com.torvevia.datafederator.server.engine.executor.monitor;

/**
 * List each Category that certain Executor component to instantiate.
 */
public enum CategoryDeclaration {

  QUERY("QueryEngine.Query"),
  MEMORY_CONSUMING_OPERATOR("QueryEngine.MemoryConsumingOperator"),
  SUBMITTABLE_OPERATOR("QueryEngine.SubmittedQuery"),
  ;

  private String publicName;

  CategoryDeclaration(String publicName) {
    this.publicName = publicName;
  }

  public String getPublicName() {
    return this.publicName;
  }
}
