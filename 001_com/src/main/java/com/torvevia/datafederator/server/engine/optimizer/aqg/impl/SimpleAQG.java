/*
 * Gives an AQG operations that rewrite its VDG in place: renaming plan variables across leaf
 * variables, evals and filters, forcing a single AQG leaf, and testing for filters or evals.
 * replaceVariables works on copies of the two lists. These copies grow as each rewritten eval adds
 * its old-to-new variable pair, so filters visited later see those pairs too.
 */
package com.torvevia.datafederator.server.engine.optimizer.aqg.impl;

import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.Expression;
import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.FVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNodeTypes;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VVDGNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;

/**
 * SimpleAQG gathers operations on AQG not depending on others classes.
 */
public class SimpleAQG extends AQGImpl
{

	/**
	 * Replace oldLeafVars by newLeafVars list in the AQG
	 * 
	 * @param oldLeafVars
	 *          the variables to replace
	 * @param newLeafVars
	 *          the replacing variables, at the same indexes
	 */
	public void replaceVariables(final List<PlanVariable> oldLeafVars, final List<PlanVariable> newLeafVars)
		throws LeSelectException
	{
		// Copies are needed because the eval case appends to these lists; the caller's lists are
		// left as passed.
		List<PlanVariable> oldVars = new ArrayList<PlanVariable>(oldLeafVars);
		List<PlanVariable> newVars = new ArrayList<PlanVariable>(newLeafVars);

		// Leaf variables
		for (VVDGNode vNode: getVDG().getLeafVariables())
		{
			replaceVariables(vNode, oldVars, newVars);
		}

		// Eval
		for (EVDGNode eNode: getVDG().getEval())
		{
			replaceVariables(eNode, oldVars, newVars);
		}

		// Filters
		for (FVDGNode fNode: getVDG().getFilters())
		{
			// Filters come after evals, so a filter on a rewritten eval variable finds its new
			// variable in the grown lists.
			replaceVariables(fNode, oldVars, newVars);
		}

	}

	private VDGNode replaceVariables(final VDGNode vdgNode, final List<PlanVariable> oldVar, final List<PlanVariable> newVar)
		throws LeSelectException
	{
		switch (vdgNode.getType())
		{
		// leaf variable
		case VDGNodeTypes.V:
		{
			int index = oldVar.indexOf(((VVDGNode)vdgNode).getPlanVariable());
			// A variable absent from oldVar, index -1, is left unchanged.
			if (index != -1)
			{
				((VVDGNode)vdgNode).setPlanVariable(newVar.get(index));
			}
			break;
		}

		// filter
		case VDGNodeTypes.F:
		{
			FVDGNode fNode = (FVDGNode)vdgNode;
			// Replace all sources
			for (VDGLink inputLink: fNode.getIncomingLinks())
			{
				replaceVariables(inputLink.getSource(), oldVar, newVar);
			}

			// Disjunction
			Disjunction newDisj = fNode.getDisjunction().duplicate();
			newDisj.replaceVariables(oldVar, newVar);
			fNode.setDisjunction(newDisj);
			break;
		}
		// eval
		case VDGNodeTypes.E:
		{
			EVDGNode eNode = (EVDGNode)vdgNode;
			// An eval whose variable is already among the new variables was rewritten earlier, for
			// example as the source of another eval, so it is returned untouched instead of
			// getting a second new variable.
			if (newVar.contains(eNode.getPlanVariable()))
			{
				return eNode;
			}

			// Replace all sources
			for (VDGLink inputLink: eNode.getIncomingLinks())
			{
				replaceVariables(inputLink.getSource(), oldVar, newVar);
			}

			// Expression
			Expression newExpression = eNode.getPlanEvalVariable().getExpression().duplicateForEval();
			newExpression.replaceVariables(oldVar, newVar);
			PlanEvalVariable newPlanVariable = eNode.getPlanEvalVariable().getPlanTree().createEvalVariable(new Object(), newExpression);
			// Example: with old [a] and new [b], eval e = a + 1 becomes e' = b + 1 and the lists
			// become [a, e] and [b, e'], so a filter e > 3 later becomes e' > 3.
			oldVar.add(eNode.getPlanEvalVariable());
			newVar.add(newPlanVariable);
			eNode.setPlanEvalVariable(newPlanVariable);
			break;
		}
		default:
			break;
		}
		return vdgNode;
	}

	
	/**
	 * Forces AQG leaf of each top level vdg node.
	 * 
	 * @param childNode
	 *          the new single leaf
	 * @throws LeSelectException
	 */
	public void replaceAQGLeaf(final CQGNode childNode) throws LeSelectException
	{
		// Afterwards the root block has childNode as its only leaf, and every leaf variable refers
		// to it.
		BlockExpressionImpl root = (BlockExpressionImpl)getRootBlock();
		// A cqg node can have only one parent
		root.clearLeaves();
		root.addLeaf(childNode);

		for (VVDGNode vNode: getVDG().getLeafVariables())
		{
			vNode.setAQGLeaf(childNode);
		}
	}

	public boolean hasNoFilter()
	{
		return (getVDG().getFilters().length == 0);
	}

	public boolean isEmpty()
	{
		// True only when there are neither filters nor evals; leaf variables are not counted.
		return ((getVDG().getFilters().length == 0) && (getVDG().getEval().length == 0));
	}


}
