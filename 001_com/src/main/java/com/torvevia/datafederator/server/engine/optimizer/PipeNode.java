package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.List;

/**
 * @brief Pipe (one children) algebra plan node interface
 */
public interface PipeNode extends PlanNode {
  public void setSubnode(PlanNode newSubnode) throws LeSelectException;
  /**
   * May return null when no child has been set.
   */
  public PlanNode getSubnode();
  public PlanNode getNodeUnderProjection(List projections);
}
