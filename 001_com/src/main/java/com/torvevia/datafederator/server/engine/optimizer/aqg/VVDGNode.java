package com.torvevia.datafederator.server.engine.optimizer.aqg;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;

/**
 * The <code>VVDGNode</code> interface.
 * <p>
 * An implementation of <code>VVDGNode</code> is instantiated once for each
 * result variable computed by a CQG leaf node and associates (i.e., reifies)
 * the edge representing the computation of the V node and the set of result
 * variables (i.e., W nodes) in order to traverse the VDG tree when need arises.
 */
public interface VVDGNode extends VariableVDGNode {
    /**
     * Return the CQG leaf node associated with this VVDGNode.
     *
     * @return the CQG node that computes the V result variable
     */
    public CQGNode getAQGLeaf();

    /**
     * Return the block expression associated with the leaf node with
     * which this V node interacts with.  It represents the block expression
     * that was chosen in order to resolve an access restriction query and
     * thus is the vector to the e-subtree an algorithm might need to traverse
     * to find an association for the W result set variable associated with
     * the V result set variable.
     *
     * @return the block expression containing the leaf node expected to provide
     * the association for the V result set variable
     */
    public BlockExpression getBlockExpression();

    /**
     * Whether this is the VVDGNode of a constant.
     */
    public boolean isConstant();

    /**
     * Set the AQG leaf node associated with this VVDGNode.
     *
     * @param aqgLeaf the CQG node that this V vertex represents
     */
    public void setAQGLeaf(CQGNode aqgLeaf);

    /**
     * Set the plan variable associated with this VVDGNode.
     *
     * @param variable the plan variable of this node
     */
    public void setPlanVariable(PlanVariable variable);
}
