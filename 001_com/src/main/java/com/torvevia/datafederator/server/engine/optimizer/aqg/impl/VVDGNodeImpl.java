/*
 * A variable node in the VDG that ties a plan variable to its block expression and, when known, to
 * the AQG leaf that produces it. All three can be replaced after construction. The id, the type
 * and the writing of outgoing links come from AbstractVDGNodeImpl.
 */
package com.torvevia.datafederator.server.engine.optimizer.aqg.impl;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNodeTypes;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VVDGNode;

//! Variable node in the VDG
public  class VVDGNodeImpl
        extends AbstractVDGNodeImpl
        implements VVDGNode
{
    //! variable
    private PlanVariable planVariable;

    //! AQG leaf
    private CQGNode		 aqgLeaf;


    /**
     * Block expression the variable belongs to; toString reads its id, so it must be set before
     * rendering.
     */
    private BlockExpression	be;
    
    //! Constructor
    public VVDGNodeImpl(
            int pid,
            int ptype,
            PlanVariable ppv,
            BlockExpression be)
    {
        super(pid, ptype);

        planVariable = ppv;
        this.be = be;
    }

    /**
     * Form for variables tied to a leaf; UsefulXMLMetadata.getStructuralProjection finds the FK
     * leaf by reading it back through getAQGLeaf.
     */
    public VVDGNodeImpl(
            int pid,
            int ptype,
            PlanVariable ppv,
            BlockExpression be,
            CQGNode aqgLeaf)
    {
        super(pid, ptype);

        planVariable = ppv;
        this.be = be;
        this.aqgLeaf = aqgLeaf;
    }
    
	public CQGNode getAQGLeaf() {
		return aqgLeaf;
	}
	
	public BlockExpression getBlockExpression() {
		return be;
	}
	
	public void setBlockExpression(BlockExpression blockExpression) {
		be = blockExpression;
	}
	
	public void setAQGLeaf(CQGNode aqgLeaf) {
		this.aqgLeaf = aqgLeaf;
	}

	public PlanVariable getPlanVariable() {
		return planVariable;
	}

	public void setPlanVariable(PlanVariable newVar) {
		this.planVariable = newVar;
	}
    
    /**
     * Delegates to the plan variable, so a plan variable must be set.
     */
    public boolean isConstant() {
        return this.planVariable.isConstant();
        
    }

    public String toString()
    {
        StringBuffer  result = new  StringBuffer();

        result.append("  <node id=\"" + id +"\" type=\"" + VDGNodeTypes.typeAsString(type) +"\"");
        result.append(" var=\"" + planVariable.toAnnotationString() +"\"");
        result.append(" be=\"" + be.getID() +"\"");
        // Prints null when no leaf is set, unlike var and be, which are read directly.
        result.append(" aqgLeaf=\"" + (aqgLeaf == null ? null : aqgLeaf.getID()) +"\"");
        result.append(" >  ");

        outgoingToString(result);

        result.append(" </node> ");

        return  result.toString();
    }
}
