package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.List;

/**
 * A memory manager is an object that must manage a memory segment made of:
 *    * Free space
 *    * memory holder owned memory
 *
 * Implementations let consumers request, allocate and release memory.
 */
public interface MemoryManager<MConsumer extends MemoryConsumer, MHolder extends MemoryHolder<MConsumer>>  {

	/**
	 * Register a consumer with this memory manager. When a memory manager knows
	 * a consumer, it holds a storage for it: every consumer knowns by a
	 * memory manager necessarily holds a storage.
	 * 
	 * @return the storage reserved for it.
	 * @param consumer
	 *            an object that has extra storage needs.
	 * @throws LeSelectException
	 *             if an error prevents managing the consumer.
	 */
	public MHolder register(MConsumer consumer) throws LeSelectException; 

	/**
	 * Request an amount of incAmount free extra bytes for a storage.
	 * 
	 * @param incAmount
	 *            the amount requested (in bytes).
	 * @param storage
	 *            the storage associated to the consumer that has managed to acquire more extra storage.
	 * @return the storage capacity that was finally reached according to
	 *         requested incAmount. This capacity is computed according to the actual
	 *         manager capacities state.
	 * @throws LeSelectException
	 *             if an error prevents updating required storage capacity.
	 */
	public long requestMemory(long incAmount, MHolder storage) throws LeSelectException;

	/**
	 * Decrement by a specific amount the storage capacity. Program should
	 * ensure that decAmount is less than current capacity.
	 * 
	 * @param decAmount
	 *            number of bytes to substract from this storage to reach the
	 *            requested capacity.
	 * @param storage
	 *            the storage owned by a consumer which wants to release some extra storage.
	 */
	public void releaseMemory(long decAmount, MHolder storage);

	/**
	 * Release all holder capacity and unregister storage whatever consumer this storage refers to. Reserved storage
	 * possibly kept after clearing storage is undefined.
	 * 
	 * @see #unregister(MemoryHolder)
	 * @param storage storage associated to the consumer which wants to release all its extra storage and
	 *                which wants also to unregister for management.
	 */
	public void releaseMemory(MHolder storage);

	/**
	 * Unregister a consumer from this memory manager.
	 * 
	 * @param storage
	 *            storage associated to the consumer which whants to unregister.
	 * @return true if the specified storage has been unregistered by this
	 *         manager, false if this manager does not know it or has been already
	 *         unregistered.
	 */
	public boolean unregister(MHolder storage);

	/**
	 * @return all storage this manage has registered.
	 */
	public List<MHolder> getRegisteredMemoryHolders();

	/**
	 * Returns <code>true</code> is the specified storage is currently
	 * registered to this manager, <code>false</code> otherwise.
	 * 
	 * @param storage
	 *            the storage we want to know of it is registered.
	 * @return <code>true</code> is the specified storage is currently registered to this memory manager,
	 *         <code>false</code> otherwise.
	 */
	public boolean isRegistered(MHolder storage);

	/**
	 * Return a consumer storage. If the consumer is not registered to this memory manager, it returns null.
	 * The user is aware to test if the resulting storage is null or not.
	 * 
	 * @param consumer
	 *            consumer whose storage we want.
	 * @return the storage associated to the given consumer if this
	 *         consumer is registered by this memory manager, <code>null</code> otherwise.
	 */
	public MHolder getRegisteredMemoryHolder(MConsumer consumer);

	/**
	 * @return the free capacity amount (in bytes) not yet owned by a storage.
	 */
	public long getFreeMemory();

	/**
	 * @return memory capacity this manager owns.
	 *         The capacity of the manager is the sum of free storage plus
	 *         capacities of all its consumers.
	 */
	public long getMemoryCapacity();

	/**
	 * @return the currently used memory.
	 */
	public long getUsedMemory();
}
