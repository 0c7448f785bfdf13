package com.torvevia.datafederator.server.engine;

/**
 * Structure: conjunction of arrays of disjunctions this is not back end sql
 * (natively) executable generally a simple tree structure rooted from this
 * structure with subtrees of AND nodes and OR nodes can be derived from this
 * structure
 */
public interface Condition {

    /**
     * Both indexes must lie within the counts reported by getConjunctsCount and getDisjunctsCount
     * for the given conjunct.
     */
    public ConditionalNode getConditionalNode(int conjunctionIdx,
            int disjunctionIdx);

    public int getConjunctsCount();

    public int getDisjunctsCount(int conjunctionIdx);

    /**
     * Releases the structure. It should not be used after close.
     */
    public void close();
}
