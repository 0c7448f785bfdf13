/*
 * A value-dependency graph node that wraps a disjunction together with its block expression and a
 * flag marking it as a binding function. Its predicate properties (null acceptance, being
 * additional, simple variable equality, binding relation, trust) are read from the disjunction.
 * setTrusted writes trust back into it, so swapping the disjunction with setDisjunction changes
 * all of these at once. toString uses the same XML-like layout as EVDGNodeImpl.
 */
package com.torvevia.datafederator.server.engine.optimizer.aqg.impl;

import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression;
import com.torvevia.datafederator.server.engine.optimizer.aqg.FVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNodeTypes;

public class FVDGNodeImpl extends AbstractVDGNodeImpl implements FVDGNode
{
    private Disjunction d;
    private BlockExpression be;
    /**
     * Set only by the constructor and setBindingFunction; it is independent of the disjunction's
     * own binding-relation checks.
     */
    private boolean isBindingFunction = false;
    
    
    public FVDGNodeImpl(int id, int type,Disjunction pd, BlockExpression pbe, boolean isBindingFunction)
    {
        super(id, type);
        d = pd;
        be = pbe;
        this.isBindingFunction = isBindingFunction;
    }

    


    public Disjunction getDisjunction()
    {
        return d;
    }

    public BlockExpression getBlockExpression()
    {
        return be;
    }


    public void setBlockExpression(BlockExpression blockExpression)
    {
    	this.be = blockExpression;
    }




    /**
     * A disjunction that does not reject nulls counts as accepting them.
     */
    public boolean isNullAccepting()
    {
        return !d.rejectNull();
    }
    
    /**
     * Constant when the disjunction references no variables, whether getVariables returns null or
     * an empty collection.
     */
    public boolean isConstant()
    {
        return ((d.getVariables() == null) || (d.getVariables().size() == 0));
    }




    public boolean isAdditional()
    {
        return d.isAdditional();
    }

    public boolean isSimpleVariableEquality()
    {
        return d.isSimpleVariableEquality();
    }




    /**
     * True if the disjunction reports either a constant binding relation or an IN binding
     * relation.
     */
    public boolean isConstantBindingRelation()
    {
        return d.isConstantBindingRelation()||d.isInBindingRelation();
    }
    
    public String toString()
    {
        StringBuffer result = new StringBuffer();
        // Reads be and d, so both must be non-null before printing.
        result.append("  <node id=\"" + this.id + " type=\"" + VDGNodeTypes.typeAsString(this.type) + "\"" + " be=\"" + this.be.getID() + "\"" + " disj=\"" + d.toAnnotationString() + "\"" + " isAdditional=\"" + this.isAdditional() + "\"" + " >  ");

        result.append("    <incomings>");
        VDGLink[] incomings = this.getIncomingLinks();
        for (int i = 0; i < incomings.length; i++)
        {
            result.append("<node id= \"");
            result.append(incomings[i].getSource().getID());
            result.append("\"/>");
        }
        result.append("</incomings>  ");
        outgoingToString(result);
        result.append(" </node> ");
        return result.toString();
    }




    public void setDisjunction(Disjunction disj)
    {
        this.d = disj;
    }




    public boolean isBindingFunction()
    {
        return isBindingFunction;
    }




    public void setBindingFunction(boolean isBindingFunction)
    {
        this.isBindingFunction = isBindingFunction;
    }




    public boolean isTrusted()
    {
        return getDisjunction().isTrusted();
    }


    /**
     * Trust is stored on the disjunction, not on this node, so any other holder of the same
     * disjunction sees the change.
     */
    public void setTrusted(boolean trusted) 
    {
        getDisjunction().setTrusted(trusted);
    }
}
