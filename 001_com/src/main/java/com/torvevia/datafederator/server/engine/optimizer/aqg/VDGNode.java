package com.torvevia.datafederator.server.engine.optimizer.aqg;

/**
 * Node of the VDG. It holds at most one mark per mark type, and that mark is looked up through
 * getType().
 */
public interface VDGNode extends Comparable
{
	
	/**
	 * 
	 * @param vdgLink link to add
	 */
	public void addIncoming(VDGLink vdgLink); 

	/**
	 * 
	 * @param vdgLink link to add
	 */
	public void addOutgoing(VDGLink vdgLink);
	
	/**
     * Type of the node
     * 
     * @return the type
	 */
	public int getType();

	/**
	 * internal ID of the node
	 * 
	 * @return the unique id
	 */
	public int getID();

	/**
	 * Links coming in.
	 */
	public VDGLink[] getIncomingLinks();
	
	/**
	 * Links going out.
	 */
	public VDGLink[] getOutgoingLinks();

	/**
	 * Add a mark to this VDG node.
	 * 
	 * @param mark mark to attach
	 * @return the previously attached mark
	 */
	public VDGMark attachMark(VDGMark mark);
		
	/**
	 * Get the mark of the passed type, or null.
	 */
	public VDGMark getMark(VDGMarkType type);
	
	/**
	 * Remove the mark of the given type.
	 */
	public void removeMark(VDGMarkType type);
	
	/**
	 * Remove all the mark
	 */
	public void removeAllMarks();
	
	/**
	 * Remove all the links (doesn't update the other side)
	 */
	public void removeAllLinks();

	
	public void removeOutgoing(VDGLink vdgLink);

	/**
	 * The node overloads remove the links that point to that node. As with removeAllLinks, only
	 * this side is updated.
	 */
	public void removeOutgoing(VDGNode node);
	
	
	public void removeIncoming(VDGLink vdgLink);

	public void removeIncoming(VDGNode node);

}
