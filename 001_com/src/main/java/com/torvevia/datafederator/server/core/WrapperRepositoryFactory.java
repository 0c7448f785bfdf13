package com.torvevia.datafederator.server.core;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Manage unique and shared instances of wrapper repositories.
 * 
 *
 */
public interface WrapperRepositoryFactory {
    
    /**
     * Returns a repository that is shared among callers; any failure to provide it is reported as
     * LeSelectException.
     */
    public WrapperRepository getWrapperRepository() throws LeSelectException;
}
