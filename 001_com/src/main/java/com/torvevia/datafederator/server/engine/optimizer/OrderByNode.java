package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.List;

/**
 * Interface to PlanNodeImpl that sorts its input plans on keys.
 */
public interface OrderByNode extends PipeNode {

    /** {@inheritDoc} */
    @Override
    List getUsedVariables();

    /**
     * Gets the sort keys.
     * @return the sort keys
     */
    PlanVariable[] getKeys();
    
    /**
     * Sets the sort keys
     * @param theKeys the sort keys
     */
    void setKeys(PlanVariable[] theKeys);
     
    /**
     * @return the order of each key.
     */
    int[] getKeysOrder();

    /**
     * Sets the order on each key.
     * @param keysOrder the key order
     */
    void setKeysOrder(int[] keysOrder);

    /**
     * @return the collation used for compare the strings
     */
    Collation getCollation();
}
