package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * A scan is both an access node and an access restriction node, so the optimizer can check it for
 * unbound parameters before it runs.
 */
public interface ScanAccessNode extends AccessNode, AccessRestrictionNode {

    /**
     * Returns true if this ScanAccess has at least one query parameter which is not bound.
     * @return bool true for unsolved binding
     * @throws LeSelectException
     */
    public boolean hasUnsolvedBinding() throws LeSelectException;

    /**
     * Returns the number of rows in the table, or an approximation of it.
     * @return The approximate number of rows in the table.
     */
    public long getRowCount() throws LeSelectException;
    
    public PlanVariable getPlanVariable(int position);
}
