package com.torvevia.datafederator.server.engine.optimizer.aqg.impl;

import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockID;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockLink;

/**
 * Immutable link between two blocks, identified by their ids.
 */
public class BlockLinkImpl implements BlockLink
{
	private BlockID source;
	private BlockID destination;

	/**
	 * the basic constructor
	 * @param pSource the source of the link
	 * @param pDestination the destination of the link
	 */
	public BlockLinkImpl(BlockID pSource, BlockID pDestination)
	{
		this.source = pSource;
		this.destination = pDestination;
	}
	
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		result.append("<link>");		
		result.append("     <source>" + source + "</source>");
		result.append("     <destination>" + destination + "</destination>");
		result.append("</link>");		
		return result.toString();
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.optimizer.aqg.BlockLink#getDestinationID()
	 */
	public BlockID getDestinationID()
	{
		return destination;
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.optimizer.aqg.BlockLink#getSourceID()
	 */
	public BlockID getSourceID()
	{
		return source;
	}

}
