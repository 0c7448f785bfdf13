package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.executor.buffer.DefaultBufferManager;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * This class defines an implementation of the OperatorMemoryManager interface used by default. It means that the Query
 * memory capacity and the memory capacity of the Operators used are equal.
 */
class FakeOperatorMemoryManager extends DefaultBufferManager implements
		OperatorMemoryManager {
	long memory;

	ExecutableMemoryConsumerNode op;

	/**
	 * The reported capacity is fixed at construction. Increase requests are granted nothing (0),
	 * and decrease requests are ignored.
	 */
	public FakeOperatorMemoryManager(long memory, ExecutableMemoryConsumerNode op)
			throws LeSelectException {
		super(op.getQueryContext());
		this.memory = memory;
		this.op = op;
	}

	@Override
	public void decreaseMemoryCapacity(long mem) {
	}

	@Override
	public long getMemoryCapacity() {
		return this.memory;
	}

	@Override
	public long increaseMemoryCapacity(long mem) throws LeSelectException {
		// Returning 0 means no extra memory is ever granted.
		return 0;
	}

	@Override
	public ExecutableMemoryConsumerNode getMemoryConsumer() {
		return this.op;
	}
}
