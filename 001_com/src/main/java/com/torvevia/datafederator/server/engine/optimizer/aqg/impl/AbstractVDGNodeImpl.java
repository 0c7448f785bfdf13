package com.torvevia.datafederator.server.engine.optimizer.aqg.impl;

import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGMark;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGMarkType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNodeTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Base for VDG nodes: keeps the incoming and outgoing link lists and a lazily created map of
 * marks, one mark per mark type.
 */
public abstract class AbstractVDGNodeImpl implements VDGNode
{
	/**
	 * The unique identifier of the node in the source VDG
	 */
	protected int					id;

	/**
	 * The type of the node in the VDG
	 */
	protected int					type;

	/**
	 * The outgoing links from this node to subnodes
	 */
	private List<VDGLink>			outgoing;

	/**
	 * The incoming links from containing (super)nodes
	 */
	private List<VDGLink>			incoming;

	/**
	 * The marks attached to this node.
	 */
	private HashMap<VDGMarkType, VDGMark>						marks;

	/**
	 * The basic contructor
	 * @param pid the unique identifier of the node in the source VDG
	 * @param ptype the type of the node.
	 * @see VDGNodeTypes for available types
	 */
	public AbstractVDGNodeImpl(int pid, int ptype)
	{
		id = pid;
		type = ptype;
		
		outgoing = new ArrayList<VDGLink>();
		incoming = new ArrayList<VDGLink>();
	}

	/**
	 * Adding a link already present is a no-op, so each list holds a link at most once.
	 */
	public void addIncoming(VDGLink link)
	{
		if (incoming.contains(link))
		{
			return;
		}
		incoming.add(link);
	}

	public void addOutgoing(VDGLink link)
	{
		if (outgoing.contains(link))
		{
			return;
		}
		outgoing.add(link);
	}

	public void removeIncoming(VDGLink link)
	{
		incoming.remove(link);
	}

	/**
	 * Removes the first incoming link coming from the given node.
	 */
	public void removeIncoming(VDGNode node)
	{
		// Iterates over a copy of the list, so the removal that follows cannot disturb the loop.
		VDGLink[] inLinks = getIncomingLinks();
		VDGLink inLink = null;
		for (VDGLink iLink: inLinks)
		{
			// Matches by identity, not equals; only the first matching link is removed even if
			// several come from the same node.
			if (iLink.getSource() == node)
			{
				inLink = iLink;
				break;
			}
		}
		if (inLink != null)
		{
			removeIncoming(inLink);
		}
	}

	public void removeOutgoing(VDGLink link)
	{
		outgoing.remove(link);
	}

	/**
	 * Removes the first outgoing link going to the given node.
	 */
	public void removeOutgoing(VDGNode node)
	{
		VDGLink[] outLinks = getOutgoingLinks();
		VDGLink outLink = null;
		for (VDGLink oLink: outLinks)
		{
			if (oLink.getDestination() == node)
			{
				outLink = oLink;
				break;
			}
		}
		if (outLink != null)
		{
			removeOutgoing(outLink);
		}
	}

	/**
	 * Detaches this node from all its neighbours and clears its own links.
	 */
	public void removeAllLinks()
	{
		// Neighbours are detached before the lists are cleared; clearing first would leave them
		// pointing at this node.
		for(VDGLink link : incoming)
		{
			VDGNode source = link.getSource();
			source.removeOutgoing(link);
		}
		incoming.clear();
		
		for(VDGLink link : outgoing)
		{
			VDGNode destination = link.getDestination();
			destination.removeIncoming(link);
		}
		outgoing.clear();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		result.append("  <node id=\"" + id + "\" type=\"" + VDGNodeTypes.typeAsString(type) + "\"  >  ");
		result.append("  <incomings>");
		VDGLink[] incomings = getIncomingLinks();
		for (int i=0; i< incomings.length; i++)
		{
			result.append("<node id= \"");
			result.append(incomings[i].getSource().getID());
			result.append("\"/>");
		}
		result.append("</incomings>  ");
		outgoingToString(result);
		marksToString(result);
		result.append(" </node> ");
		return result.toString();
	}
	
    /**
     *  Translates the attached marks to a string
     */
    protected void marksToString(StringBuffer result)
    {
        // No marks block is written when no mark was ever attached.
        if(marks == null)
            return;
        
        Iterator<VDGMarkType> markTypes = marks.keySet().iterator();
        result.append("  <marks>");
        while(markTypes.hasNext())
        {
            VDGMark mark = getMark(markTypes.next());
            result.append(mark.toString());
        }
        result.append("  </marks>");
    }
    
    protected void outgoingToString(StringBuffer result)
    {
    	result.append("  <outgoing>");
		VDGLink[] out = getOutgoingLinks();
		for (int i=0; i< out.length; i++)
		{
			result.append("<node id= \"");
			result.append(out[i].getDestination().getID());
			result.append("\"/>");
		}
		result.append("</outgoing>  ");
    }

	public int getType() { return type; }
	public int getID() { return id; }
	
	public VDGLink[] getIncomingLinks() { return incoming.toArray(new VDGLink[incoming.size()]); }
	public VDGLink[] getOutgoingLinks() { return outgoing.toArray(new VDGLink[outgoing.size()]); }

	public VDGMark attachMark(VDGMark mark)
	{
	    // The map is created on first use, so nodes without marks carry no map.
	    if(marks == null)
	    {
	        marks = new HashMap<VDGMarkType, VDGMark>();
	    }
	    // A mark of the same type replaces the earlier one.
	    marks.put(mark.getType(),mark);
	    return mark;
	}
	
	public VDGMark getMark(VDGMarkType markType)
	{
	    if(marks == null)
	        return null;
	    return marks.get(markType);
	}
	
	public void removeAllMarks()
	{
	    if(marks == null)
	        return;
	    
	    marks.clear();
	}
	
	public void removeMark(VDGMarkType type)
	{
	    if(marks == null)
	        return;
	    
	    marks.remove(type);
	}

	/**
	 * Orders nodes by id; the argument must be a VDGNode or the cast throws.
	 */
	public int compareTo(Object dest)
	{
		return new Integer(id).compareTo(Integer.valueOf(((VDGNode)dest).getID()));
	}

}
