package com.torvevia.datafederator.server.engine.optimizer.aqg;

/**
 * <code>VDGMark</code> interface for determining if the VDG vertex
 * is reachable from a node in a block expression.
 */
public interface VDGReachableMark extends VDGMark {

    /**
     * Set whether the VDG node associated with the mark is reachable from
     * the (top-most) block expression.
     *
     * @param reachable a Java <code>boolean</code> indicating the reachability
     * of the top-most block expression from the VDG node
     */
    public void setReachable(boolean reachable);

    /**
     * Return whether the VDG node associated with the mark is reachable from
     * the (top-most) block expression.
     *
     * @return a Java <code>boolean</code> indicating if the top-most block
     * expression is reachable from the VDG node
     */
    public boolean isReachable();

}
