package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * The engine reached one of its limits (number of parallel queries for
 * instance).
 */
public class ResourcesExhaustedException extends LeSelectException {
    /**
     * Both counts are passed as message arguments in this order, the current count first and then
     * the limit.
     */
    public ResourcesExhaustedException(final int nbOfQueries,
            final int maxNbOfQueries) {
        super(ExecutorExceptionHelper.COMPONENT, "RESOURCES_EXHAUSTED",
                new String[] { String.valueOf(nbOfQueries), String.valueOf(maxNbOfQueries) });
    }
}
