/*
 * Hands out integer IDs from 0 to maxID-1, and each generator tracks the IDs in use in its own bit
 * set. Reservation scans forward from the last ID handed out and then wraps to the start. A freed
 * ID below the last one handed out is reused only once no free ID remains above it.
 */
package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.spi.wrapper.service.UIDGenerator;
import com.torvevia.datafederator.spi.wrapper.service.UIDGeneratorService;

import java.util.BitSet;

/**
 * Default implementation of a UID generator 
 */
public class DefaultUIDGeneratorService implements UIDGeneratorService
{

	/**
	 * Provides an integer ID generation service (similar to handle allocation).
	 */
	class SimpleUIDGenerator implements UIDGenerator 
	{

		private int maxID;

		private BitSet idVector;

		private int lastReserved = -1;

		SimpleUIDGenerator(int maxID)
		{
			this.maxID = maxID;
			idVector = new BitSet(maxID);
		}

		/**
		 * @see com.torvevia.datafederator.spi.wrapper.service.UIDGenerator#reserveID()
		 */
		public synchronized int reserveID()
		{
			// Example with maxID 3: after 0, 1 and 2 are reserved and 1 is returned, this loop
			// starts at 3 and finds nothing, and the wrap-around loop below returns 1.
			for(int index = lastReserved + 1; index < maxID ; index++)
			{
				if(! idVector.get(index))
				{
					idVector.set(index);
					lastReserved = index;
					return index;
				}
			}
			for(int index = 0; index <= lastReserved  ; index++)
			{
				if(! idVector.get(index))
				{
					idVector.set(index);
					lastReserved = index;
					return index;
				}						
			}
			// -1 means every ID is taken; with maxID 0 both loops are empty and this is always the
			// result.
			return -1;
		}

		/**
		 * @see com.torvevia.datafederator.spi.wrapper.service.UIDGenerator#returnID(int)
		 */
		public synchronized void returnID(int id)
		{
			idVector.clear(id);
		}
	}


	/**
	 * @see com.torvevia.datafederator.spi.wrapper.service.UIDGeneratorService#getGenerator(int)
	 */
	public UIDGenerator getGenerator(int maxUID)
	{
		return new SimpleUIDGenerator(maxUID);
	}

}
