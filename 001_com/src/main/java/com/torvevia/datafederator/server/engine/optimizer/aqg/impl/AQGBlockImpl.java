package com.torvevia.datafederator.server.engine.optimizer.aqg.impl;

import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQGBlock;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockID;

import java.util.LinkedList;
import java.util.List;

/**
 * Implements the methods, common to all kind of blocks, of the {@link AQGBlock} interface.
 */
public abstract class AQGBlockImpl implements AQGBlock {

    /**
     * Block identifier
     */
    protected BlockID id;

    /**
     * Disjonctions for the block
     */
    protected List<Disjunction> disjunctions;

    /**
     * Variables output by the block
     */
    protected List<PlanVariable> outputVariables;

    /**
     * Variables used by this blocks view over phyical resources
     */
    protected List<PlanVariable> usedVariables;

    /**
     * Parent AQG
     */
    protected AQG aqg;

    /**
     * Builds a new block instance with the given identifier and link to the parent AQG.
     * 
     * @param pid
     *            new block identifier
     * @param paqg
     *            AQG to which this block belongs.
     */
    public AQGBlockImpl(BlockID pid, AQG paqg) {
        id = pid;
        // outputVariables and usedVariables are not created here, so they stay null until a
        // subclass sets them.
        disjunctions = new LinkedList<Disjunction>();
        aqg = paqg;
    }

    public void addOutputVariables(List<PlanVariable> outputVariables) {
        if (null != outputVariables) {
            // This depends on outputVariables having been set already; a null argument is ignored,
            // and duplicates are kept.
            this.outputVariables.addAll(outputVariables);
        }
    }

    /**
     * Adds a disjunction to the block.
     */
    public void addDisjunction(Disjunction d) {
        disjunctions.add(d);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.AQGBlock#getID()
     */
    public BlockID getID() {
        return id;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.AQGBlock#getAQG()
     */
    public AQG getAQG() {
        return aqg;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.AQGBlock#setAQG(com.torvevia.datafederator.server.engine.optimizer.aqg.AQG)
     */
    public void setAQG(AQG aqg) {
        this.aqg = aqg;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.AQGBlock#compareTo(java.lang.Object)
     */
    public int compareTo(Object o) {
        AQGBlock other = (AQGBlock) o;
        // Blocks are ordered only by their BlockID, so blocks from different AQGs with equal IDs
        // compare as equal.
        return getID().compareTo(other.getID());
    }
}
