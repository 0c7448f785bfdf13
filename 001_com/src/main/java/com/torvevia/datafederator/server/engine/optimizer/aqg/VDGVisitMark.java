package com.torvevia.datafederator.server.engine.optimizer.aqg;

/**
 * <code>VDGMark</code> interface for marking a VDG vertex during a Traversal.
 * <p>
 * An <code>VVDGNode</code> or an internal node of the VDG is associated
 * with a <code>VDGVisitMark</code> when a traversal has passed through the
 * node.
 * </p>
 */
public interface VDGVisitMark extends VDGMark {

    /**
     * Set whether the VDG node associated with the Traversal has been
     * visited.
     *
     * @param visited a <code>boolean</code> indicating whether the VDG node
     * associated with the Traversal has been visited, <code>true</code> if it
     * has, <code>false</code> otherwise
     */
    public void setVisited(boolean visited);

    /**
     * Return whether the VDG node associated with the Traversal has been
     * visited.
     *
     * @return a <code>boolean</code> indicating whether the VDG node
     * associated with the Traversal has been visited, <code>true</code> if it
     * has, <code>false</code> otherwise
     */
    public boolean isVisited();

}
