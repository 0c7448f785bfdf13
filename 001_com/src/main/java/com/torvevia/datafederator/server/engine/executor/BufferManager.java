/*
 * Declares a factory bound to one ServerQueryContext that makes BufferFile and BufferHashTable
 * objects, with a createBufferFile overload taking a persist flag, plus a capacity query.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

public interface BufferManager {

	ServerQueryContext getQueryContext();

	BufferFile createBufferFile(int tupleSize) throws LeSelectException;

	BufferFile createBufferFile(int tupleSize, boolean persist) throws LeSelectException;

	BufferHashTable createBufferHashTable(int min_size) throws LeSelectException;

	int getBufferCapacity() throws LeSelectException;
}
