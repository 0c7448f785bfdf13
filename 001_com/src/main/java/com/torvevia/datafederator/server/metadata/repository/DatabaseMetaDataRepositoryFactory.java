/*
 * Supplies DatabaseMetaDataRepository instances and reports failure as the broader
 * MetaDataException.
 */
package com.torvevia.datafederator.server.metadata.repository;

import com.torvevia.datafederator.server.metadata.MetaDataException;

public interface DatabaseMetaDataRepositoryFactory {

	public DatabaseMetaDataRepository getDatabaseMetaDataRepository()
			throws MetaDataException;
}
