/*
 * A VDG node for a variable inside a logical outer expression, tied to the block extension held in
 * loj and carrying its own plan variable. It has no block expression: the getter returns null and
 * the setter ignores its argument. getIncomingVariableVDGNode walks down through any chain of
 * nested LOE nodes, each with exactly one incoming link, to the variable node at the bottom.
 * toString writes the node as an XML-like fragment.
 */
package com.torvevia.datafederator.server.engine.optimizer.aqg.impl;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExtension;
import com.torvevia.datafederator.server.engine.optimizer.aqg.LOEVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLinkTypes;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNodeTypes;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;

/**
 * This class represents a Variable in a Logical Outer Expression.
 */
public class LOEVDGNodeImpl extends AbstractVDGNodeImpl implements LOEVDGNode
{
	private PlanVariable variable;
	private BlockExtension loj;

	/**
	 * Constructor of a new LOEVDGNode.
	 * 
	 * @param pid
	 *          id
	 * @param ptype
	 *          type
	 * @param pVariable
	 *          plan variable
	 * @param loj
	 *          LOJ extension
	 */
	public LOEVDGNodeImpl(final int pid, final int ptype, final PlanVariable pVariable, final BlockExtension loj)
	{
		super(pid, ptype);
		this.variable = pVariable;
		this.loj = loj;
	}

	//
	// LOEVDGNode
	//
	@Override
	public BlockExtension getBlockExtension()
	{
		return loj;
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.optimizer.aqg.LOEVDGNode#getIncomingVariableVDGNode()
	 */
	@Override
	public VariableVDGNode getIncomingVariableVDGNode() throws LeSelectException
	{
		VDGLink[] links = getIncomingLinks();
		if (links != null && links.length == 1)
		{
			// Example: LOE a fed by LOE b fed by variable v resolves a to b and then b to v; each
			// level must have exactly one incoming link or the call fails.
			VDGNode node = links[0].getSource();
			// a nested LOE node: follow it down to the variable
			if (node.getType() == VDGNodeTypes.LOE)
			{
				return ((LOEVDGNode)node).getIncomingVariableVDGNode();
			}
			// Any non-LOE source is cast directly, so a source of another node type ends in a
			// ClassCastException.
			return (VariableVDGNode)node;
		}
		else
		{
			// Reached when the links array is null, empty or holds more than one link.
			throw new LeSelectInternalException("There is a single variable under LOE");
		}
	}

	@Override
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		result.append("  <node id=\"" + id + "\" type=\"" + VDGNodeTypes.typeAsString(type) + "\"" + " be=\"" + loj.getID()
			+ "\"" + " lojId=\"" + loj.getID() + "\"" + " >  ");
		result.append("  <incomings>");
		VDGLink[] incomings = getIncomingLinks();
		for (int i = 0; i < incomings.length; i++)
		{
			// Only links of type P are written as preserved; every other link type is written as
			// nullable.
			if (incomings[i].getType() == VDGLinkTypes.P)
			{
				result.append("<node type = \"preserved\" id= \"");
				result.append(incomings[i].getSource().getID());
				result.append("\"/>");
			}
			else
			{
				result.append("<node type = \"nullable\" id= \"");
				result.append(incomings[i].getSource().getID());
				result.append("\"/>");
			}
		}
		result.append("</incomings>  ");
		// Outgoing links and marks are appended by the base class before the element is closed.
		outgoingToString(result);
		marksToString(result);

		result.append(" </node> ");

		return result.toString();
	}

	@Override
	public BlockExpression getBlockExpression()
	{
		return null;
	}

	@Override
	public PlanVariable getPlanVariable()
	{
		return variable;
	}

	/**
	 * Does nothing: an LOE node has no block expression.
	 */
	@Override
	public void setBlockExpression(final BlockExpression blockExpression)
	{
		return;
	}

	@Override
	public void setBlockExtension(final BlockExtension blockExtension)
	{
		this.loj = blockExtension;
	}

	@Override
	public void setPlanVariable(final PlanVariable var)
	{
		this.variable = var;
	}

}
