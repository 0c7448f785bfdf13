/*
 * Pairs a leaf variable node of the VDG with a requested and an initial cardinality, both fixed at
 * construction, plus a current cardinality that stays 0 until setCurrentCard is called. It serves
 * as the head of an RLink, whose tail is a PV.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules.semijoin;

import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VVDGNode;

public class RRV implements Comparable<RRV>
{
    private VVDGNode var;
    private long initialCard;
    private long requestCard;
    private long currentCard;

    /**
     * Arguments come as request then initial, the reverse of the field order, so swapping them at
     * a call site still compiles. The node must be a VVDGNode or the cast throws
     * ClassCastException.
     */
    RRV(VDGNode node, long requestCard, long initialCard)
    {
        this.var = (VVDGNode)node;
        this.requestCard = requestCard;
        this.initialCard = initialCard;
    }

    public VVDGNode getVar()
    {
        return this.var;
    }

    public long getInitialCard()
    {
        return this.initialCard;
    }

    public long getRequestCard()
    {
        return this.requestCard;
    }

    public long getCurrentCard()
    {
        return this.currentCard;
    }

    /**
     * @param reducedCard
     */
    public void setCurrentCard(long reducedCard)
    {
        this.currentCard = reducedCard;
    }

    /**
     * Ordering follows the wrapped node's own compareTo and ignores all three cardinalities.
     */
    @Override
    public int compareTo(RRV other)
    {
        return this.var.compareTo(other.var);
    }

    /**
     * Prints the requested and current cardinalities; the initial one is left out.
     */
    @Override
    public String toString()
    {
        return this.var.getID() + "(" + this.var.getPlanVariable().toAnnotationString() + ")  C:" + this.requestCard + "/" + this.currentCard;
    }
}
