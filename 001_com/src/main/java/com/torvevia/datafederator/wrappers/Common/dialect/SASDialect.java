package com.torvevia.datafederator.wrappers.Common.dialect;

import com.torvevia.datafederator.spi.wrapper.JoinFragment;

import java.util.Map;

/**
 * <p>
 * Dialect for SAS, taking into consideration the weights of the tables in the Cartesian product.
 * </p>
 */

public class SASDialect extends DefaultSQLDialect
{
    /**
     * Maps table name to weight. The map is shared with every fragment this dialect creates and
     * read while sorting.
     */
    private Map<String, Long> tableWeights;

    /**
     * Constructor
     * 
     * @param tableWeights The mapping between table name and weight
     */
    public SASDialect(Map<String, Long> tableWeights)
    {
        this.tableWeights = tableWeights;
    }

    @Override
    public JoinFragment createJoinFragment(int joinType, boolean isEquiJoin)
    {
        // Each fragment gets the same weight map; the equi-join flag is not used.
        return new SASJoinFragment(joinType, tableWeights);
    }
}
