/*
 * Declares a union plan node that also carries sort keys, given as union set variables, and one
 * order code per key.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * @brief Ordered union algebra plan node interface
 */
public interface OrderedUnionNode extends UnionNode {
  public PlanSetVariable[] getKeys();
  public void setKeys(PlanSetVariable[] newKeys) throws LeSelectException;
  public int[] getKeysOrder();
  /**
   * Order codes: 1 is ascending, 2 is descending, and plan generation turns any value up to 1,
   * such as 0, into ascending.
   */
  public void setKeysOrder(int[] newKeysOrder);
}
