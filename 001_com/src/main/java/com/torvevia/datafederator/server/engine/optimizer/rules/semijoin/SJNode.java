package com.torvevia.datafederator.server.engine.optimizer.rules.semijoin;

import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;

import java.util.Set;
import java.util.TreeSet;

/**
 * This is an SJ node that is a leaf of the AQG (and is also, usually the leaf of the CQG or some subset of the CQG)
 * This keeps track of which variables of this leaf are providers (i.e. they have values that come from
 * other parameterized queries) and which are reducible.  The latter means that they have values that can
 * be sent to other parameterized variables.
 *
 */
public class SJNode implements Comparable<SJNode> {

    private CQGNode   leaf;
    private Set<PV>   providers;
    private Set<RRV>  reducibles;


    SJNode (CQGNode leaf)
    {

        this.providers = new TreeSet<PV>  ();
        this.reducibles = new TreeSet<RRV>();
        this.leaf = leaf;
    }

    /**
     * A node with both kinds of variable, or with neither, is OTHER.
     */
    SJGraph.LeafType getType ()
    {
        if (providers.size() > 0 && reducibles.size() == 0) return SJGraph.LeafType.PROVIDER;
        if (reducibles.size() > 0 && providers.size() == 0) return SJGraph.LeafType.REQUESTER;
        return SJGraph.LeafType.OTHER;
    }

    public String toString ()
    {
        return leaf.getID() + " P:" + providers + " R:" + reducibles;
    }

    /**
     * Ordering and TreeSet membership follow the leaf alone, so two SJNodes on the same leaf count
     * as one in sorted sets.
     */
    @Override
    public int compareTo (SJNode other)
    {
        return leaf.compareTo(other.leaf);
    }
    public CQGNode getLeaf () {
        return leaf;
    }

    public void setLeaf (CQGNode leaf) {
        this.leaf = leaf;
    }

    /**
     * Returns the live set; changes made through it change this node.
     */
    public Set<PV> getProviders () {
        return providers;
    }

    public Set<RRV> getReducibles () {
        return reducibles;
    }

    public void removePV(PV pv)
    {
        this.providers.remove(pv);
    }

    public void removeRRV(RRV rrv)
    {
        this.reducibles.remove(rrv);
    }

}
