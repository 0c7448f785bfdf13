package com.torvevia.datafederator.server.engine.optimizer.aqg.impl;

import com.torvevia.datafederator.server.engine.optimizer.EvaluationNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockID;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Block holding evaluation nodes, used plan variables, the CQG leaves connected to it and a lazily
 * created map of annotations keyed by type.
 */
public class BlockExpressionImpl extends AQGBlockImpl implements BlockExpression
{

	private Set<EvaluationNode> evalList;
    /**
     * A set, so adding the same variable twice keeps one copy.
     */
    private Set<PlanVariable> usedVariables = new HashSet<PlanVariable>();
	/**
	 * A list: the same leaf can be added twice, and removeLeaf then removes only one occurrence.
	 */
	private List<CQGNode> leaves = new ArrayList<CQGNode>();
    private HashMap<CQGAnnotationType,CQGAnnotation> annotations;

	public BlockExpressionImpl(BlockID pid, AQG aqg)
	{
		super(pid, aqg);
		evalList = new HashSet<EvaluationNode>();
	}
	
	/**
	 * Adds an evaluation node to the block.
	 * @param eval the evaluation node.
	 */
	public void addEvaluationNode(EvaluationNode eval)
	{
		evalList.add(eval);
	}
	
	/**
	 * Adds a list of PlanVariables to the used ones for the block
	 */
	public void addUsedVariables(List<PlanVariable> usedVariables) 
	{
		// A null list is ignored.
		if (null != usedVariables)
			this.usedVariables.addAll(usedVariables);
	}
	
	/**
	 * Clears the leaves. Warning, it does not remove the incoming links.
	 */
	public void clearLeaves()
	{
		// Only forgets the leaves; links pointing at them are left in place.
		leaves.clear();			
	}

	/**
	 * Adds a leaf node
	 * @see com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression#addLeaf(com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode)
	 */
	public void addLeaf(CQGNode leaf)
	{
		leaves.add(leaf);
	}
	
	/**
	 * Translates to string
	 */
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		result.append("<BE id=\"" + id + "\"> ");
		// Writes one tab before the leaves block.
		addOffset(result, 1);
		
		// leaves related to this BE:
		result.append(" <leaves> ");
		Iterator<CQGNode> it = leaves.iterator();
		while (it.hasNext())
		{
			result.append("   <leaf id=\"");
			result.append(it.next().getID());
			result.append("\"/>");
		}
		result.append(" </leaves> ");
		
		
		result.append("</BE> ");
		
		return result.toString();
	}

	private void addOffset(StringBuffer dest, int length)
	{
		for (int i=0; i< length; i++)
		{
			dest.append("\t");
		}
	}

	/**
	 * Gets the leaves of query graph that are connected with this BE.
	 * @see com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression#getLeaves()
	 */
	public CQGNode[] getLeaves()
	{
		// Returns a copy; changing the array does not change the leaves.
		return leaves.toArray(new CQGNode[leaves.size()]);
	}

	/**
	 * Removes a CQG Node from the leaves list 
	 * @see com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression#removeLeaf(com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode)
	 */
	public boolean removeLeaf(CQGNode leaf)
	{
		return leaves.remove(leaf);
	}
	
	/**
	 * Tells if given CQG node is in the leaves of this be or not.
	 * @param leaf the cqg node ot look for.
	 * @return true if this be contains given leaf.
	 */
	public boolean hasLeaf(CQGNode leaf)
	{
		return leaves.contains(leaf);
	}

    public CQGAnnotation attachAnnotation(CQGAnnotation mark)
    {
        // Created on first use; with no annotations, getAnnotation returns null.
        if(annotations == null)
        {
            annotations = new HashMap<CQGAnnotationType,CQGAnnotation>();
        }
        // An annotation of the same type replaces the earlier one.
        annotations.put(mark.getType(),mark);
        return mark;
    }
    
    public CQGAnnotation getAnnotation(CQGAnnotationType markType)
    {
        if(annotations == null)
            return null;
        return annotations.get(markType);
    }
    
    public void removeAllAnnotations()
    {
        if(annotations == null)
            return;
        
        annotations.clear();
    }
    
    public void removeAnnotation(CQGAnnotationType type)
    {
        if(annotations == null)
            return;
        
        annotations.remove(type);
    }

}
