package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * A memory consumer is an object that needs extra memory storage for its own
 * purpose. Before a consumer can use extra memory, it should request it from the memory manager.
 */
public interface MemoryConsumer {

	/**
	 * @return the required minimal extra storage for the consumer to
	 *         process.
	 * @throws LeSelectException
	 *             if a server error occurred while getting required minimal storage consumer needs.
	 */
	public long getMinMemory() throws LeSelectException;

}
