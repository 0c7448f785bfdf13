package com.torvevia.datafederator.server.engine.executor;

/**
 * This interface represents a MemoryHolder that will hold only ExecutableMemoryConsumerNode(s).
 */
public interface OperatorMemoryManager extends BufferManager, MemoryHolder<ExecutableMemoryConsumerNode>
{
}
