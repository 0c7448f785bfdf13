/*
 * Wraps a PlanNode as a CQG node so that plan nodes can sit in the CQG, for example as AQG leaves
 * whose scan access node ForeignKeysUtil reads through getPlanNode. Localization is not stored
 * here: both getter and setter go to the wrapped plan node, so setting it changes the plan node
 * itself. The two string methods write an XML-like element with the node id and plan node type,
 * and the annotation version also adds the requested annotation.
 */
package com.torvevia.datafederator.server.engine.optimizer.aqg.impl;

import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;

public class PlanNodeCQGNodeImpl extends AbstractCQGNodeImpl
{

	private PlanNode node;

	public PlanNodeCQGNodeImpl(final CQG cqg, final int id, final PlanNode pnode)
	{
		super(cqg, id, 1);
		this.node = pnode;
		return;

	}

	@Override
	public CQGAnnotation attachAnnotation(final CQGAnnotation mark)
	{
		super.attachAnnotation(mark);
		// Returns the mark passed in, whatever the base class does with it.
		return mark;
	}

	@Override
	public Localization getLocalization()
	{
		return node.getLocalization();
	}

	public PlanNode getPlanNode()
	{
		return node;
	}

	@Override
	public void setLocalization(final Localization loc)
	{
		node.setLocalization(loc);
	}

	public void setPlanNode(final PlanNode planNode)
	{
		this.node = planNode;
	}

	@Override
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		result.append("<cqgnode id=\"");
		result.append(getID());
		result.append("\"><planNode ");
		result.append(" type=\"").append(node.getNodeType());
		result.append("\"/>");
		result.append("</cqgnode>");
		return result.toString();
	}

	@Override
	public String toXMLAnnotationString(final CQGAnnotationType annotationType)
	{
		StringBuffer result = new StringBuffer();
		result.append("<cqgnode id=\"");
		result.append(getID());
		result.append("\"><planNode ");
		result.append(" type=\"").append(node.getNodeType().toString());
		result.append("\"/>");
		result.append("<annotation type=\"");
		result.append(annotationType.toString());
		result.append("\">");
		CQGAnnotation cqgAnnotation = getAnnotation(annotationType);
		// With no annotation of that type, the annotation element is written empty.
		if (cqgAnnotation != null)
		{
			result.append(cqgAnnotation.toXMLString());
		}
		result.append("</annotation>");
		result.append("</cqgnode>");
		return result.toString();
	}
}
