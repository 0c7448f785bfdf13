/*
 * Pairs a leaf variable node of the VDG with two cardinalities: an initial one fixed at
 * construction and a current one that stays 0 until setCurrentCard is called. RLink uses a PV as
 * its tail, with an RRV as head.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules.semijoin;

import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VVDGNode;

public class PV implements Comparable<PV>
{
    private VVDGNode var;
    private long initialCard;
    private long currentCard;

    /**
     * The node must be a VVDGNode; any other VDGNode makes the cast throw ClassCastException.
     */
    PV(VDGNode node, long initialCard)
    {
        this.var = (VVDGNode)node;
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

    public long getCurrentCard()
    {
        return this.currentCard;
    }

    /**
     * @param currentCard
     */
    public void setCurrentCard(long currentCard)
    {
        this.currentCard = currentCard;
    }

    @Override
    public String toString()
    {
        return this.var.getID() + "(" + this.var.getPlanVariable().toAnnotationString() + ") C:" + this.initialCard + "/" + this.currentCard;
    }

    /**
     * Ordering follows the wrapped node's own compareTo and ignores both cardinalities.
     */
    @Override
    public int compareTo(PV other)
    {
        return this.var.compareTo(other.var);
    }
}
