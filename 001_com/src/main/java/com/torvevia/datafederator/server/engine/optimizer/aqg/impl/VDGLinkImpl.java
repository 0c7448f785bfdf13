/*
 * A directed, typed edge between two VDG nodes whose endpoints can be replaced after creation
 * through the setters. toString writes the type as a number and the source and destination ids as
 * in and out elements.
 */
package com.torvevia.datafederator.server.engine.optimizer.aqg.impl;

import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNode;

//! Link in the VDG
public class  VDGLinkImpl
	implements VDGLink
{
	//! source node
	private VDGNode			source;
	
	//! type of link
	private int				type;

	//! destination node
	private VDGNode			destination;

	//! Constructor
	
	public VDGLinkImpl(VDGNode pSource, VDGNode pDestination, int  pLinkType)
	{
		source      = pSource;
		destination = pDestination;
		type        = pLinkType;
	}

	//! destination node
	public VDGNode getDestination()
	{
		return  destination;
	}

	//! link type
	public int getType()
	{
		return  type;
	}

	public String toString()
	{
		// Reads the ids of both endpoints directly, so both must be set before rendering.
		StringBuffer  result = new 	StringBuffer();
		
		result.append("<link type=\"" + Integer.toString(type) +"\">");
		
		result.append("<in>");
		result.append(source.getID());
		result.append("</in>");
		
		result.append("<out>");
		result.append(destination.getID());
		result.append("</out>");
		
		result.append("</link>");

		return  result.toString();
	}
	
	/**
	 * Changes only this link's field; any node that lists this link is not updated here.
	 */
	public void setDestination(VDGNode vdgNode)
	{
		destination = vdgNode;
	}
	
	public VDGNode getSource()
	{
		return  source;
	}
	
	public void setSource(VDGNode pSource)
	{
		source = pSource;
	}
}
