/*
 * Lazily creates one shared ResourceManager that holds the global memory manager taken from
 * GlobalMemoryManagerImpl, and hands that manager to code in this package.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.executor.buffer.GlobalMemoryManagerImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * This class provides access to the unique global memory manager
 */
class ResourceManager {
    private static ResourceManager instance;
    private GlobalMemoryManager memoryManager;

    /**
     * Synchronized so that concurrent first calls build only one instance. If the constructor
     * throws, instance stays null and the next call tries again.
     */
    static synchronized ResourceManager getInstance() throws LeSelectException {
        if (instance != null) {
            return instance;
        }

        instance = new ResourceManager();
        return instance;
    }

    private ResourceManager() throws LeSelectException {
        memoryManager = GlobalMemoryManagerImpl.getInstance();
    }

    GlobalMemoryManager getMemoryManager() {
        return memoryManager;
    }

}
