package com.torvevia.datafederator.server.core;

import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.params.StartupParameters;

/**
 * Provider named by core.wrapper.provider: the connectors are kept in files in the directory
 * "connectors" of the server home.
 */
public class FileWrapperRepositoryFactory implements WrapperRepositoryFactory {

    /** The directory of the connector files, relative to the server home. */
    public static final String REPOSITORY_DIRECTORY = "connectors";

    public WrapperRepository getWrapperRepository() throws LeSelectException {
        // Each call opens a new repository over the same directory. Since every use rereads the
        // files, these instances see each other's changes.
        return new FileWrapperRepository(StartupParameters.getInstance().getFile(REPOSITORY_DIRECTORY));
    }
}
