package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Interface a manager should implement to let a memory consumer request extra amount of memory. It
 * also encapsulates a memory consumer, a reference on it.
 */
public interface MemoryHolder<MConsumer extends MemoryConsumer> {

	/**
	 * @return the cumulated extra storage amount (in bytes) owned by this
	 *         storage.
	 */
	public long getMemoryCapacity();

    /**
     * Increment by a specific amount the storage capacity if possible. Assume the memory manager has
     * more or equal the requested amount free space.
     * 
     * @param incAmount number of bytes to add to this storage to reach new capacity.
     * @return new storage memory capacity.
     * @throws LeSelectException if an error prevents updating required storage capacity.
     */
    public long increaseMemoryCapacity(long incAmount) throws LeSelectException;

	/**
	 * Decrement by a specific amount this storage capacity. Program should
	 * ensure that decAmount is less than current capacity.
	 * 
	 * @param decAmount
	 *            number of bytes to substract from this storage to reach the
	 *            requested capacity.
	 */
	public void decreaseMemoryCapacity(long decAmount);

	/**
	 * @return the memory consumer.
	 */
	public MConsumer getMemoryConsumer();
}
