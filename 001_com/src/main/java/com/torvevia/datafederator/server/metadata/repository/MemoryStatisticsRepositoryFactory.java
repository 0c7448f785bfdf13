/*
 * Returns a new, empty in-memory repository on each call, so repositories from separate calls
 * share no rows or versions.
 */
package com.torvevia.datafederator.server.metadata.repository;

import com.torvevia.datafederator.server.metadata.MetaDataException;

/**
 * Provider named by managers.statistics.repository.provider: statistics kept in memory.
 */
public class MemoryStatisticsRepositoryFactory implements StatisticsRepositoryFactory {

    public StatisticsRepository getStatisticsRepository() throws MetaDataException {
        return new MemoryStatisticsRepository();
    }
}
