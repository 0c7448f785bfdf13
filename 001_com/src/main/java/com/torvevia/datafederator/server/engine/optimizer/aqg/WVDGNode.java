package com.torvevia.datafederator.server.engine.optimizer.aqg;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;

/**
 * The <code>WVDGNode</code> interface.
 * <p>
 * An implementation of <code>WVDGNode</code> corresponds to a set of F nodes
 * for a query that references the <code>WVDGNode</code>s result variable.
 * That is to say, there is only one <code>WVDGNode</code> for each result
 * variable
 */
public interface WVDGNode extends VDGNode {
    /**
     * Return whether the result set variable associated with the W node has
     * no definition given the usages of the existing queries.
     *
     * @return <code>true</code> if the W vertex is not defined in
     * the context of the existing FROM clause, <code>false</code> otherwise
     */
    public boolean isFree();

    /**
     * Return the result set variable associated with this W node.
     *
     * @return the planning variable of this node
     */
    public PlanVariable getPlanVariable();

    /**
     * Set the result set variable for this W node
     * @param variable another result set variable for this node
     */
    public void setPlanVariable(PlanVariable variable);
}
