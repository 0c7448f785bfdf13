package com.torvevia.datafederator.server.engine.optimizer.annotations.key;

import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;

/**
 * A link of the dominance graph: the source partition, through one of its keys, dominates the
 * target partition, fully or partially.
 */
public class DominanceLink
{
    private Partition source;

    private Partition target;

    private Key<VariableVDGNode> key;

    private DominanceType type;

    public DominanceLink(Partition source, Partition target, Key<VariableVDGNode> key, DominanceType type)
    {
        this.source = source;
        this.target = target;
        this.key = key;
        this.type = type;
    }

    public Partition getSource()
    {
        return source;
    }

    public Partition getTarget()
    {
        return target;
    }

    public Key<VariableVDGNode> getKey()
    {
        return key;
    }

    public DominanceType getType()
    {
        return type;
    }

    /**
     * Two links are equal when they join the same partitions through equal keys with the same type.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof DominanceLink)) {
            return false;
        }
        DominanceLink other = (DominanceLink) obj;
        // Partitions are compared by identity and the key by equals, so two links over equal but
        // distinct partitions are not equal; key must not be null.
        return source == other.source && target == other.target && type == other.type && key.equals(other.key);
    }

    public int hashCode()
    {
        // Consistent with equals: identity hashes for the partitions and the key's own hash. type
        // is left out, so links differing only in type just collide.
        return (System.identityHashCode(source) * 31 + System.identityHashCode(target)) * 31 + key.hashCode();
    }
}
