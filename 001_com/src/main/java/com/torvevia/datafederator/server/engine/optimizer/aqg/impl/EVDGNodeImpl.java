/*
 * A value-dependency graph node that holds a plan evaluation variable and the block expression it
 * belongs to. Most questions about the node (its expression, whether it is additional, constant or
 * only constants) are answered by asking the held variable or its expression. Replacing the
 * variable through setPlanEvalVariable therefore changes every one of those answers. toString
 * renders an XML-like fragment with id, type, block id, variable annotation and the ids of
 * incoming link sources, then appends outgoing links through the inherited helper.
 */
package com.torvevia.datafederator.server.engine.optimizer.aqg.impl;

import com.torvevia.datafederator.server.engine.optimizer.Expression;
import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNodeTypes;

public class EVDGNodeImpl extends AbstractVDGNodeImpl implements EVDGNode
{
    /**
     * Returned by both getPlanVariable and getPlanEvalVariable; every delegated check reads
     * through it, so it must be non-null.
     */
    private PlanEvalVariable evalVar;
    private BlockExpression blockExpression;
    
    
    
    public EVDGNodeImpl(int pid, int ptype,PlanEvalVariable var, BlockExpression pBex)
    {
        super(pid, ptype);
        this.evalVar = var;
        this.blockExpression = pBex;
    }
    
     

    

    public Expression getExpression()
    {

        return evalVar.getExpression();
    }


    public BlockExpression getBlockExpression()
    {
        return blockExpression;
    }




    public void setBlockExpression(BlockExpression blockExpression)
    {
        this.blockExpression = blockExpression;
    }
    /**
     * Always false for this node type, whatever the variable's expression is.
     */
    public boolean isNullPropagating()
    {
        return false;
    }




    public boolean isAdditional()
    {
        return evalVar.getExpression().isAdditional();
    }
    public PlanEvalVariable getPlanVariable()
    {
        return evalVar;
    }

    public String toString()
    {
        StringBuffer result = new StringBuffer();
        // Dereferences both the block expression and the variable, so both must be set before the
        // node is printed.
        result.append("  <node id=\"" + this.id + " type=\"" + VDGNodeTypes.typeAsString(this.type) + "\"" + " be=\"" + this.blockExpression.getID() + "\" var=\"" + evalVar.toAnnotationString() + "\"" + " isAdditional=\"" + this.isAdditional() + "\"" + " >  ");
        
        result.append("  <incomings>");
        VDGLink[] incomings = this.getIncomingLinks();
        for (int i = 0; i < incomings.length; i++)
        {
            result.append("<node id= \"");
            result.append(incomings[i].getSource().getID());
            result.append("\"/>");
        }
        result.append("</incomings>  ");
        
        // Incoming ids are written first, then the inherited helper writes the outgoing links.
        outgoingToString(result);
        result.append(" </node> ");
        return result.toString();
    }




    public PlanEvalVariable getPlanEvalVariable()
    {
        return evalVar;
    }




    public void setPlanEvalVariable(PlanEvalVariable eval)
    {
        this.evalVar = eval;
    }
    
    
    
    /**
     * Unlike the two checks below, which ask the variable's expression, this asks the variable
     * itself.
     */
    public boolean isConstant()
    {
        return evalVar.isConstant() ;
    }
    
    public boolean containsOnlyConstants()
    {
        return  evalVar.getExpression().containsOnlyConstants();
    }
    public boolean isSimpleConstants()
    {
        return evalVar.getExpression().isSimpleConstant();
    }
}
