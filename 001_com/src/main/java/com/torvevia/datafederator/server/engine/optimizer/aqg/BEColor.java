/*
 * Groups BEs by the root block expression they hang from, for use as a hash key. Equality compares
 * the root by reference; update changes the root and thus the hash.
 */
package com.torvevia.datafederator.server.engine.optimizer.aqg;

/**
 * Characterizes a BE by the root block expression it is attached to.
 */
class BEColor {
    BlockExpression beRoot = null;

    public BEColor(BlockExpression beRoot) {
        this.beRoot = beRoot;
    }

    public boolean equals(Object obj){
        if(obj == null || !(obj instanceof BEColor))
            return false;

        return this.beRoot==((BEColor)obj).beRoot;
    }

    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((beRoot == null) ? 0 : beRoot.hashCode());
        return result;
    }

    /**
     * Changing the root changes hashCode, so a color must not be updated while it sits in a
     * hash-based collection.
     */
    public void update(BlockExpression be) {
        this.beRoot = be;
    }

    public String toString() {
        return beRoot.getID()+"";
    }
}
