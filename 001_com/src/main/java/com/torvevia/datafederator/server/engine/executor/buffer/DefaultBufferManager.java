package com.torvevia.datafederator.server.engine.executor.buffer;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.BufferFile;
import com.torvevia.datafederator.server.engine.executor.BufferHashTable;
import com.torvevia.datafederator.server.engine.executor.BufferManager;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * The default buffer manager
 */
public class DefaultBufferManager implements BufferManager {

    /** A reference to the owner query context */
    ServerQueryContext query;

    /** Constructor */
    public DefaultBufferManager(ServerQueryContext query) {
        this.query = query;
    }

    /**
     * @see BufferManager#createBufferFile(int)
     */
    @Override
    public BufferFile createBufferFile(int bufferSize) throws LeSelectException {
        // Buffer files created this way are not oid-tagged.
        return createBufferFile(bufferSize, false);

    }

    /**
     * @see BufferManager#createBufferFile(int, boolean)
     */
    @Override
    public BufferFile createBufferFile(int bufferSize, boolean oidTagged) throws LeSelectException {
        // Each call returns a new file owned by the caller. This manager does not keep track of
        // it.
        return new BufferFileImpl(query, bufferSize, oidTagged);
    }

    /**
     * @see BufferManager#createBufferHashTable(int)
     */
    @Override
    public BufferHashTable createBufferHashTable(int bufferSize) throws LeSelectException {
        return new BufferHashTableImpl(bufferSize);
    }

    /**
     * @see BufferManager#getBufferCapacity()
     */
    @Override
    public int getBufferCapacity() throws LeSelectException {
        // Gives the configured page size, not the bufferSize passed to the create methods.
        return BufferManagerParameters.getInstance().getBufferSize();
    }

    /**
     * Get the context of the owner query of this buffer manager
     * 
     * @return the query context
     */
    @Override
    public ServerQueryContext getQueryContext() {
        return query;
    }
}
