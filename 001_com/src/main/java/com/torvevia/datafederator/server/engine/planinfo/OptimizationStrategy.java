package com.torvevia.datafederator.server.engine.planinfo;

/**
 * 'Type' of optimization.
 */
public enum OptimizationStrategy {
  /**
   * This names the two optimization goals, first row and all rows.
   */
  FIRST_ROW, ALL_ROWS
}
