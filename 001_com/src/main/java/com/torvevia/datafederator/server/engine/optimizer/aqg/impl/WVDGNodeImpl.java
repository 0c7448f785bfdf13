/*
 * A W-variable node in the VDG that wraps a replaceable plan variable and always reports itself
 * free. Its toString lists the source ids of its incoming links, whereas VVDGNodeImpl writes
 * outgoing links.
 */
package com.torvevia.datafederator.server.engine.optimizer.aqg.impl;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNodeTypes;
import com.torvevia.datafederator.server.engine.optimizer.aqg.WVDGNode;

//! W-Variable node in the VDG
public  class WVDGNodeImpl
	extends AbstractVDGNodeImpl
	implements WVDGNode
{
    //! variable
    private PlanVariable planVariable;
        
	//! Constructor
	public WVDGNodeImpl (
            int pid,
			int ptype,
			PlanVariable ppv)
	{
		super(pid, ptype);

        planVariable = ppv;
	}

    public PlanVariable getPlanVariable()
    {
        return planVariable;
    }

    public void setPlanVariable(PlanVariable newVar)
    {
        planVariable = newVar;
    }
    
    public boolean isConstant() {
        return this.planVariable.isConstant();
        
    }

	/**
	 * Returns true no matter what state the node is in.
	 */
	public boolean isFree()
	{
		return  true;
	}

	public String toString()
	{
        StringBuffer  result = new  StringBuffer();

        result.append("  <node id=\"" + id +"\" type=\"" + VDGNodeTypes.typeAsString(type) +"\"");
        result.append(" var=\"" + planVariable.toAnnotationString() +"\"");
        result.append(" >  ");
        
		result.append(" </node> ");
        
		result.append("  <incomings>");
		// The links come from AbstractVDGNodeImpl, and each link's source id is written, so every
		// incoming link needs a source.
		VDGLink[] incomings = this.getIncomingLinks();
        for (int i = 0; i < incomings.length; i++) {
            result.append("<node id= \"");
            result.append(incomings[i].getSource().getID());
            result.append("\"/>");
        }
        result.append("</incomings>  ");
		result.append(" </node> ");

		return  result.toString();
	}
}
