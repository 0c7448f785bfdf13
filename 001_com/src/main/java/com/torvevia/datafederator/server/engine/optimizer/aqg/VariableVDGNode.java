package com.torvevia.datafederator.server.engine.optimizer.aqg;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;

/**
 * Common view of VDG vertices that stand for a plan variable tied to a block expression.
 */
public interface VariableVDGNode extends VDGNode {
    /**
     * Returns the associated plan variable.
     */
    public PlanVariable getPlanVariable();

    /**
     * Returns the associated block expression.
     */
    public BlockExpression getBlockExpression();

    /**
     * Set the associated block expression.
     */
    public void setBlockExpression(BlockExpression be);
}
