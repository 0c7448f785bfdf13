/*
 * Supplies StatisticsRepository instances and signals failure through the general
 * MetaDataException.
 */
package com.torvevia.datafederator.server.metadata.repository;

import com.torvevia.datafederator.server.metadata.MetaDataException;

public interface StatisticsRepositoryFactory {

	StatisticsRepository getStatisticsRepository() throws MetaDataException;
}
