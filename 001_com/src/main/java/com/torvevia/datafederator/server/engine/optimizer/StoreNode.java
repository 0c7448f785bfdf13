package com.torvevia.datafederator.server.engine.optimizer;

/**
 * Store nodes use their own equality so that equivalent stores can be recognised as one.
 */
public interface StoreNode extends PipeNode {

    /**
     * Override to enforce all "Store node" uniqueness
     */
    public abstract boolean equals(Object theOtherObject);

    /**
     * Override to enforce all "Store node" uniqueness
     */
    public abstract int hashCode();

    public boolean isVirtual();

    public void setVirtual(boolean isVirtual);
}
