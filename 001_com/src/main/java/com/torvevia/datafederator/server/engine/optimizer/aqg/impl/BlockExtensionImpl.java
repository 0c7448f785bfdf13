/*
 * Block of the AQG that keeps two lists of plan variables, nullable and preserved, which only ever
 * grow by appending. It decides whether it accepts nulls by checking the disjunctions it inherits
 * from AQGBlockImpl. Its string form is a LOJ element that carries just the block id.
 */
package com.torvevia.datafederator.server.engine.optimizer.aqg.impl;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExtension;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockID;

import java.util.LinkedList;
import java.util.List;

public class BlockExtensionImpl extends AQGBlockImpl implements BlockExtension
{
    /**
     * Linked lists keep insertion order and accept duplicates, and no add method checks whether a
     * variable is already present.
     */
    private List<PlanVariable> nullableVariables = new LinkedList<PlanVariable>();
    private List<PlanVariable> preservedVariables = new LinkedList<PlanVariable>();

	public BlockExtensionImpl(BlockID pid, AQG aqg)
	{
		super(pid, aqg);
	}

   /**
    * Adds variables to the nullable variables of the block
    *  
    * @param pNullableVariables
    */
   public void addNullableVariables(List<PlanVariable> pNullableVariables)
   {
       // A null list makes addAll throw NullPointerException, unlike addUsedVariables in
       // BlockExpressionImpl, which ignores null.
       nullableVariables.addAll(pNullableVariables);
   }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExtension#addNullableVariable(com.torvevia.datafederator.server.engine.optimizer.PlanVariable)
     */
    public void addNullableVariable(PlanVariable nullableVariable)
    {
        nullableVariables.add(nullableVariable);
    }

    
   /**
    * Adds variables to the preserved variables of the block
    *  
    * @param pPReservedVariables
    */
   public void addPreservedVariables(List<PlanVariable> pPReservedVariables)
   {
      preservedVariables.addAll(pPReservedVariables);
   }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExtension#addPreservedVariable(com.torvevia.datafederator.server.engine.optimizer.PlanVariable)
     */
    public void addPreservedVariable(PlanVariable preservedVar)
    {
        preservedVariables.add(preservedVar);
    }

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExtension#isNullAccepting()
	 */
	public boolean isNullAccepting()
	{
		// Stops at the first disjunction that rejects null: with two disjunctions where only the
		// second rejects null, the loop returns false at i = 1. With no disjunctions it returns
		// true.
		for(int i=0; i< disjunctions.size(); i++)
		{
			if(disjunctions.get(i).rejectNull())
				return false;
		}
		
		return true;
	}

	public String toString()
	{
		StringBuffer result = new StringBuffer();
		// Only the id is written; the variable lists and disjunctions do not appear in the output.
		result.append(" <LOJ id=\"" + id + "\"");
		result.append("> ");
		result.append(" </LOJ> ");
		return result.toString();
	}
	
	private void addOffset(StringBuffer dest, int length)
	{
		for (int i=0; i< length; i++)
		{
			dest.append("\t");
		}
	}
}
