package com.torvevia.datafederator.server.engine.optimizer;

/**
 * Node corespondinf to a BIND, a postion where values -where they are constants
 * or instanciated values of variables- are injected into the plan.
 */
public interface BindNode { 

  /* --- user interface ----------------------------------------------------------- */

  /** @return the bind variables used in the node. */
  public PlanVariable[]   getKeys();
}
