package com.torvevia.datafederator.server.engine.optimizer.aqg;

/**
 * Directed edge between VDG nodes. Nodes keep their own incoming and outgoing lists, which the
 * link does not update.
 */
public interface VDGLink 
{
	/**
	 * @param destination the destination to set
	 */
	public void setDestination(VDGNode destination);

	/**
	 * @return the destination
	 */
	public VDGNode getDestination();
	
	
	/**
	 * @param source the source to set
	 */
	public void setSource(VDGNode source);

	/**
	 * @return the source
	 */
	public VDGNode getSource();
	
	/**
	 * Retrieve the type of the link
	 * 
	 * @return the type
	 * @see VDGLinkTypes
	 */
	public int getType();	
	


}
