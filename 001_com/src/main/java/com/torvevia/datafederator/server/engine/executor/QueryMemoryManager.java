package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.QueryCursor;

/**
 * This interface represents a query's memory manager
 */
public interface QueryMemoryManager extends MemoryManager<ExecutableMemoryConsumerNode, OperatorMemoryManager>,
        MemoryHolder<QueryCursor> {

}
