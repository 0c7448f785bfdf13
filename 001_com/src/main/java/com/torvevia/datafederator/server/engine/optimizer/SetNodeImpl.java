/*
 * Base implementation of set plan nodes, which combine two or more subnodes whose outputs line up
 * column by column. Setting the subnodes builds one PlanSetVariable per output position, holding
 * that position's variable from every subnode (null for a null subnode). Later methods index those
 * per-subnode arrays by subnode position. Equivalences between set variables and dependent
 * variables live in the shared plan tree, and clone registers them again for the copy. Useful
 * variables flow down through the set variables to each subnode, and computeUpperVariables maps
 * subnode variables back up.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

abstract class SetNodeImpl
  extends PlanNodeImpl
  implements SetNode
{
    //
    // Overrides PlanNode
    //

    protected PlanNodeImpl[] doGetSubnodes()
    {
        // Returns the internal array itself, so callers see the live subnode list.
        return subnodes;
    }
  
    public int getSetNodeType()
    {
        return setNodeType;
    }

    //
    // SubNodes list: there may be nulls in case of parallel nodes
    //

    public void setIsParallel(boolean isParallel)
    {
        this.isParallel = isParallel;
    }

    public boolean isParallel() 
    {
        return isParallel;
    }

    public void setVariables(PlanSetVariable[] variables)
    {
        // Keeps the given array as it is and attaches each set variable to this node's plan tree.
        this.variables = variables;
    
        for (int i = 0 ; i < variables.length ; i++)
        {
            variables[i].setPlanTree(getPlanTree());
        }
    }

    public PlanSetVariable getEqualVariable(PlanVariable var)
    {
        // Linear search using equals; returns null when var matches no output. Requires variables
        // to be set already, by setVariables or doSetSubnodes.
        for (int i = 0 ; i < variables.length ; i++)
        {
            if (variables[i].equals(var))
            {
                return variables[i];
            }
        }
        
        return null;
    }

    public void addDependent(int position, PlanVariable dependent)
    {
        // position indexes the output columns. The link is stored in the plan tree, not in this
        // node.
        getPlanTree().addEquivalency(variables[position], dependent);
    }
   

    protected void doSetSubnodes(
            PlanNodeImpl[] newSubnodes)
            throws
            LeSelectException
        {
            int nbSubnodes = newSubnodes.length;
            // Fewer than two subnodes is an internal error, and nothing is stored in that case.
            if (nbSubnodes < 2)
            {
                TraceLog.M("[OPT]  msg:setSubnodes: SetNode requires at least two subnodes");
                throw NewOptimizerExceptionHelper.internalError("setSubnodes: SetNode requires "
                        + "at least two subnodes");
            }
            // Stored before the width check, so a call that fails the check below still leaves the
            // new subnodes in place.
            subnodes = newSubnodes;
        
            // -1 means no non-null subnode has been seen yet. The first non-null subnode fixes the
            // width and each later one must match it; widths 3, 3, 4 fail at the third subnode.
            int             outputSize     = -1;
                                    // Make sure all outputs are the same size
                                    // Here, the vectors may have different actual types (DOR, etc)
                                    // so we're just storing them
            Vector[]        outputVectors 
                = new Vector[nbSubnodes];
            for(int indexSubnodes = 0; indexSubnodes < nbSubnodes; indexSubnodes ++)
            {
                PlanNodeImpl theSubnode
                    = newSubnodes[indexSubnodes];
                
                if (theSubnode != null)
                {
                    outputVectors[indexSubnodes] = theSubnode.getOutputVariables();
                    if(TraceLog.S.wouldTrace())
					{
						TraceLog.S("NEW OUTPUT SIZE:" + outputVectors[indexSubnodes].size());
						TraceLog.S("node:" + newSubnodes[indexSubnodes]);
					}
                    if (outputSize == -1)
                    {
                        outputSize
                            = outputVectors[indexSubnodes].size();
                    }
                    else if (outputSize
                                != outputVectors[indexSubnodes].size()) 
                    {  
                        TraceLog.M("[OPT]  msg:Union Node: Output vectors don't have the same size!; OLD OUTPUT SIZE:" + 
                            outputSize + "ON " + this);
                        throw  NewOptimizerExceptionHelper.internalError("Union Node: Output vectors don't have the same size!");
                    }
                }
                else
                {
                    outputVectors[indexSubnodes] = null;
                }
            }
        
            // If every subnode is null the width stays -1 and variables becomes null, which
            // doGetOutputVariables reports as an empty vector.
            if (outputSize > -1) 
            {
                variables 
                    = new PlanSetVariable[outputSize];
            
                // Set variable k gathers column k of every subnode. Two subnodes with outputs (a,
                // b) and (c, d) give set variables {a, c} and {b, d}.
                for(int indexVars = 0; indexVars < outputSize; indexVars ++)
                {
                    PlanVariable[]
                        theSubnodeVars = new PlanVariable[nbSubnodes];
                
                    for(int indexSubnodes = 0; indexSubnodes < nbSubnodes; indexSubnodes ++)
                    {
                        Vector theOutputVector
                            = outputVectors[indexSubnodes];
                        if (theOutputVector != null)
                        {
                            theSubnodeVars[indexSubnodes] 
                                 = (PlanVariable)theOutputVector.get(indexVars);
                        }
                        else
                        {
                            theSubnodeVars[indexSubnodes] 
                                 = null;
                        }
                    }
                    variables[indexVars] = new PlanSetVariableImpl(theSubnodeVars, getPlanTree());
                    variables[indexVars].setPlanTree(getPlanTree());
                }
            }
            else
            {
                variables = null;
            }
        }
   
  
    protected void doSetIthSubnode(
            PlanNodeImpl newSubnode, 
            int subnodeIndex)
            throws
            LeSelectException
        {
        // The subnode is stored first. If no set variables exist yet, everything is rebuilt
        // through doSetSubnodes, which also applies the two-subnode rule and the width check.
        subnodes[subnodeIndex] = newSubnode;
        if (variables == null)
        {
            doSetSubnodes(subnodes);
        }
        else
        {
            Vector subnodeOutputVector = newSubnode.getOutputVariables();
            int outputSize = subnodeOutputVector.size();
            // Otherwise the new subnode must match the existing width. Only its own slot in each
            // set variable is replaced, and the other subnodes' entries stay as they were.
            if (outputSize != variables.length)
            {  
                TraceLog.M("[OPT]  msg:New subnode's output doesn't match the size of the other node's output; OLD OUTPUT SIZE=" + 
                    outputSize + " variable length=" + variables.length + "ON " + this);
                throw  NewOptimizerExceptionHelper.internalError("New subnode's output doesn't match the size of the other node's output");
            }
            for(int indexVars = 0; indexVars < outputSize; indexVars ++)
            {
                variables[indexVars].setVariable(subnodeIndex, (PlanVariable)subnodeOutputVector.get(indexVars));
            }
        }
    }

    
    protected Vector doGetOutputVariables()
    throws
            LeSelectException
    {
        // Returns a new vector on each call, so callers may change it without affecting this node.
        // The set variables inside it are the node's own objects.
        return variables == null ? new Vector() : new Vector(Arrays.asList(variables));
    }
    
    protected void doGetOutputVariables(List outputVariables)
		throws
				LeSelectException
	{
		// Appends to the caller's list instead of allocating one, and adds nothing when variables
		// is null.
		if (variables != null)
		{
			for (int i = 0 ; i < variables.length ; i++)
			{
				outputVariables.add(variables[i]);
			}
		}
	}

    public final List getUsedVariables() 
    {
        List             theResult
            = new Vector();
        // Requires variables to be set. With 2 columns and 3 subnodes the result has 6 entries in
        // column order. Null entries from null subnodes are included.
        int             outputSize    
            = variables.length;

        for(int indexVars = 0; indexVars < outputSize; indexVars ++)
        {
            theResult.addAll(Arrays.asList(variables[indexVars].getVariables()));
        }
    
        return theResult;
    }
  
  
    public final PlanNode shallowClone()
    {
        SetNodeImpl theResult 
            = (SetNodeImpl)super.shallowClone();
    
        theResult.setIsParallel(isParallel);
    
        if (theResult.variables != null)
        {
            // Replaces the array with a copy holding clones of each set variable, so the original
            // and the copy do not share set variables.
            PlanSetVariable[] theVariables
                                    = variables.clone();
            int nbVars
                = theVariables.length;
            for(int indexVars = 0; indexVars < nbVars; indexVars ++)
            {
                PlanSetVariable theVar
                    = theVariables[indexVars];
                if (theVar != null)
                {
                    theVariables[indexVars] 
                        = (PlanSetVariable) theVar.clone();
                }
            }
            theResult.variables     = theVariables;
        }
    
        return theResult;
    }
  
    public Object clone()
    {
        // A deep copy: starts from a shallow clone, then clones each subnode, gives the clone the
        // copy as its parent, and rebuilds the copy's set variables from the cloned subnodes.
        SetNodeImpl theCopy = (SetNodeImpl)shallowClone(); 
        theCopy.setIsParallel(isParallel);
    
    
        // The dependents of each output variable are copied out of the plan tree first, so they
        // can be attached to the copy's new set variables afterward.
        ArrayList[]       dependencies
            = new ArrayList[variables.length];
    
        // Cloning the array means swapping entries for clones leaves this node's own subnode list
        // unchanged.
        PlanNodeImpl[] theSubnodes = doGetSubnodes().clone();
    
        
        for(int i = 0; i < variables.length; i ++)
        {
            List dependencyVO = getPlanTree().getDependents(variables[i]);
            if (dependencyVO == null)
            {
                dependencies[i] = null;
            }
            else
            {
                ArrayList dependencyV = new ArrayList();
                Iterator itDVO = dependencyVO.iterator();
                while (itDVO.hasNext()) 
                {
                    dependencyV.add(itDVO.next());
                }
                dependencies[i] = dependencyV;
            }
        }
            
        int nbSubnodes = theSubnodes.length;

        for(int indexSubnodes = 0; indexSubnodes < nbSubnodes; indexSubnodes ++)
        {
            PlanNodeImpl theOriginalSubnode = theSubnodes[indexSubnodes];
            if (theOriginalSubnode != null)
            {
                PlanNodeImpl theSubnode = (PlanNodeImpl)theOriginalSubnode.clone();
                theSubnode.setParent(theCopy);
                theSubnodes[indexSubnodes] = theSubnode;
            }
        }
    

        try
        {
            // Rebuilds theCopy.variables from the cloned subnodes, replacing the set variables
            // that shallowClone gave it.
            theCopy.doSetSubnodes(theSubnodes);
        
            // ANY equivalence will be preserved since output variables will be
            // the same
        
            // Maintain dependencies to shallow copies
            for(int i = 0; i < variables.length; i ++)
            {
                if (dependencies[i] == null)
                {
                    continue;
                }
                for(int j = 0; j < dependencies[i].size(); j ++)
                {
                    // Each dependent of original output i becomes equivalent to the copy's output
                    // i, in this node's plan tree.
                    getPlanTree().addEquivalency(theCopy.variables[i], (PlanVariable)dependencies[i].get(j));
                }
            }
        
            return theCopy;
        }
        catch(LeSelectException theLSE)
        {
            // clone cannot declare LeSelectException, so the failure is rethrown wrapped in
            // OptimizerException.
            throw new OptimizerException("LeSelectException caught in clone! [" + theLSE + "]");
        }
    }
  
  
    //
    // Instance variables
    //
  
    private PlanNodeImpl[]
        subnodes;

    protected boolean
        isParallel;

    /**
     * -1 means no set node type has been assigned.
     */
    protected int
        setNodeType
        = -1;

    /** Output variables of the set node. */
    protected PlanSetVariable[] variables;
  
  
    //
    // Constructors
    //
  
    SetNodeImpl(
        PlanNodeImpl        aParent) 
            throws 
                LeSelectException
    {
        super(aParent);
    }
  
    SetNodeImpl(
        PlanNodeImpl aParent, 
        PlanTreeImpl aPlanTree)
            throws
                LeSelectException
    {
        super(aParent, aPlanTree);
    }
    
    SetNodeImpl(
        PlanTreeImpl aPlanTree)
            throws
                LeSelectException
            {
                // careful: the 'variables' instance variable is not
                // set until setSubnodes is called
                this(null, aPlanTree);
            }
  
    //
    // Abstract methods implementation
    //
    
    
    protected void addParentChainUsedVariables(List theList) throws LeSelectException {
        // A set node contributes every subnode variable behind its outputs to the parent chain's
        // used list.
        List usedVariables = getUsedVariables();
        if (usedVariables != null) {
            theList.addAll(usedVariables);    
        }
    }
    
    // The output of such nodes must be transparent to the use of their results
    public void attachProjA()
    throws 
    LeSelectException
    {
        // Projects exactly the current output variables, so the node passes all of its columns
        // through.
        addOrReplaceAnnotation(
                new ProjectionsAnnotation(null, null, null, getOutputVariables())
        );
    }


    //
    // UsefulVariable computation
    //

    // DF-specific test promoting OJ
    public void enrichEquiSetWithoutOJ(VariableQuotientSet equiSet) {
        // nothing for Set <=> no other vars in the VariableQuotientSet
    }

    /**
     * Automatically propagates usefulVariables to all subnodes.
     * @param inputVariables PlanVariables that one may or may not
     *            reference in some parent node, or in fact that none may
     *            reference.
     */
    public void computeUsefulVariables(List inputVariables) {
        // One list per subnode. Each requested set variable sends its j-th sub-variable to subnode
        // j, and then each subnode recurses with its own list. Requesting {b, d} from the (a,
        // b)/(c, d) example gives [b] to subnode 0 and [d] to subnode 1. Every subnode must be
        // non-null here.
        List[] sonUsefulVariables = new List[subnodes.length];
        for(int j = 0; j < subnodes.length; j ++) {
            sonUsefulVariables[j] = new ArrayList();
        }
        
        for(int i = 0; i < variables.length; i ++) {
            if (inputVariables.contains(variables[i])) {
                for(int j = 0; j < subnodes.length; j ++) {
                    // Pass each nth variable if there is a need
                    sonUsefulVariables[j].add(variables[i].getVariables()[j]);
                }
            }
        }
        for(int j = 0; j < subnodes.length; j ++) {
            subnodes[j].computeUsefulVariables(sonUsefulVariables[j]);
        }
    }
    
    public List computeUpperVariables(List subVariables) 
    {
        // Keeps the set variables having at least one sub-variable in subVariables
        List res = new ArrayList();
        // The break adds a set variable only once, even when several of its sub-variables match.
        // The result follows the order of the output columns.
        for(int i = 0; i < variables.length; i ++) 
        {
            PlanVariable[] subvars = variables[i].getVariables();
            for(int j = 0; j < subvars.length; j ++)
            {
                if (subVariables.contains(subvars[j]))
                {
                    res.add(variables[i]);
                    break;
                }
            }
        }
        return res;
    }
}
