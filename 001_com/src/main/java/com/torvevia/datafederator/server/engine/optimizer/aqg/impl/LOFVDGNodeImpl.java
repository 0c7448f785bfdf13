/*
 * A VDG filter node for an outer join that holds a Disjunction and the block extension (loj) it
 * belongs to. Null rejection and simple-equality checks are delegated to the disjunction.
 * isSimpleVariableEqualityOnBothSides adds a check on the incoming links, so that the equality
 * joins one preserved and one nullable input. toString writes the node, its disjunction as SQL and
 * its incoming links as an XML-like fragment.
 */
package com.torvevia.datafederator.server.engine.optimizer.aqg.impl;

import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExtension;
import com.torvevia.datafederator.server.engine.optimizer.aqg.LOFVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLinkTypes;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNodeTypes;

public class LOFVDGNodeImpl extends AbstractVDGNodeImpl implements LOFVDGNode
{

	private Disjunction disj;

	private BlockExtension loj;

	public LOFVDGNodeImpl(final int pid, final int ptype, final Disjunction pDisj, final BlockExtension pBex)
	{
		super(pid, ptype);
		this.disj = pDisj;
		this.loj = pBex;
	}

	@Override
	public BlockExtension getBlockExtension()
	{
		return loj;
	}

	@Override
	public Disjunction getDisjunction()
	{
		return disj;
	}

	@Override
	public boolean isNullRejecting()
	{
		return disj.rejectNull();
	}

	@Override
	public boolean isSimpleVariableEquality()
	{
		return (disj.isSimpleVariableEquality());
	}

	@Override
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		result.append("  <node id=\"" + id + "\" type=\"" + VDGNodeTypes.typeAsString(type) + "\"" + " lojId=\""
			+ loj.getID() + "\"" + " disj=\"" + disj.toSQLString() + "\"" + " >  ");
		result.append("  <incomings>");

		VDGLink[] incomings = getIncomingLinks();

		for (int i = 0; i < incomings.length; i++)
		{
			// Links of type P print as preserved, all others as nullable.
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
		outgoingToString(result);

		marksToString(result);

		result.append(" </node> ");

		return result.toString();
	}

	@Override
	public void setBlockExtension(final BlockExtension blockExtension)
	{
		this.loj = blockExtension;
	}

	@Override
	public void setDisjunction(final Disjunction d)
	{
		this.disj = d;
	}

	@Override
	public boolean isSimpleVariableEqualityOnBothSides()
	{
		// The disjunction test comes first, so the links are only inspected when the disjunction
		// is a simple variable equality.
		if (!isSimpleVariableEquality())
		{
			return false;
		}
		// Example: links [P, N] or [N, P] give true; [P, P], [N, N], or any count other than two
		// give false.
		VDGLink[] linksIn = getIncomingLinks();
		if (linksIn.length != 2)
		{
			return false;
		}
		// one nullable (2) and one preserved (1) incoming link
		if ((linksIn[0].getType() == VDGLinkTypes.N) && (linksIn[1].getType() == VDGLinkTypes.P)
			|| (linksIn[1].getType() == VDGLinkTypes.N) && (linksIn[0].getType() == VDGLinkTypes.P))
		{
			return true;
		}
		return false;
	}
}
