package com.torvevia.datafederator.server.engine.optimizer.aqg;

/**
 * A simple oriented link to link 2 CQGNodes together.
 */
public class CQGLink
{
   /** source node. */
	private CQGNode source;

	/** destination node. */
	private CQGNode destination;

	/** label. */
	private String label;

	/**
	 * Create a new instance of CQGLink.
	 * @param source the source
	 * @param destination the target
	 */
	public CQGLink(CQGNode source, CQGNode destination)
	{
		this.source = source;
		this.destination = destination;
		// Every link starts with this label and no setter is defined here, so toString always
		// prints it unless a subclass changes the field.
		this.label = "unknown";
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		// Dereferences both ends, so a link whose source or destination was set to null throws
		// here. IDs and label are concatenated without XML escaping.
		result.append("<cqglink source=\"" + source.getID() + "\" destination=\"" + destination.getID() + "\" label=\"" + label + "\" />");
		return result.toString();
	}

	/**
	 * Return the source node of the link.
	 * @return the source node
	 */
	public CQGNode getSource()
	{
		return source;
	}

	/**
	 * Return the destination node of the link.
	 * @return the destination node
	 */
	public CQGNode getDestination()
	{
		return destination;
	}

	/**
	 * @param newSource The source to set.
	 */
	public void setSource(CQGNode newSource)
	{
	   this.source = newSource;
	}

	/**
	 * @param newDest The destination to set.
	 */
	public void setDestination(CQGNode newDest)
	{
	   this.destination = newDest;
	}
}
