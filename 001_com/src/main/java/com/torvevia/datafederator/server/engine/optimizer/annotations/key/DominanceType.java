package com.torvevia.datafederator.server.engine.optimizer.annotations.key;

/**
 * The dominance between 2 partitions may have three types: <br>
 * - FULL: the destination is fully determined by the source <br>
 * - PARTIAL: the destination is partially determined by the source<br> 
 * - NONE: the destination is not determined at all by the source <br>
 */
public enum DominanceType
{
    /**
     * FULL means every key attribute has an equivalent in the other partition; PARTIAL means only
     * some do.
     */
    FULL, PARTIAL, NONE
}
