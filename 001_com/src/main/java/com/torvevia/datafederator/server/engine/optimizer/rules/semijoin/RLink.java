package com.torvevia.datafederator.server.engine.optimizer.rules.semijoin;

/**
 * This class is a wrapper for a Reductio link. The objective of the link class is to connect the two end nodes of the
 * dependencies in terms of cardinality consumption or expectation. The reduction links are used temporarly to evaluate
 * the reduction order. This occurs before the reduction discovery. This class can be considered as a builder for the
 * dependency tables.
 * 
 */
public class RLink
{
    PV tail;

    RRV head;

    /**
     * The arguments come in head, tail order, the reverse of the field order. The link points from
     * the PV tail to the RRV head.
     */
    public RLink(RRV rrv, PV pv)
    {
        tail = pv;
        head = rrv;
    }

    @Override
    public String toString()
    {
        return "R: " + this.tail.getVar().getID() + "->" + head.getVar().getID();
    }
}
