package com.torvevia.datafederator.server.metadata;

import com.torvevia.datafederator.server.core.WrapperSession;
import com.torvevia.datafederator.server.metadata.database.CatalogSession;

/**
 * Use to create meta data IDs
 * 
 */
public class MetaDataIDFactory {
	/**
	 * Creates an catalog ID using the wrapper instance
	 * 
	 * @param wrapperSession
	 *            the wrapper session identifying the catalog ID
	 * @return an catalog ID using the wrapper instance
	 */
	public static CatalogID<MetadataVersion> createCatalogID(
			WrapperSession wrapperSession) {
		// The catalog ID carries the session's definition and refresh versions, so a new version
		// of either yields a distinct ID.
		return new CatalogID<MetadataVersion>(wrapperSession.getID(),
				new MetadataVersion(wrapperSession.getDefinitionVersion(),
						wrapperSession.getRefreshVersion()));
	}

	/**
	 * Creates a new schema ID
	 * 
	 * @param wrapperSession
	 *            the wrapper session to build the ID for
	 * @param schemaName
	 *            the schema name
	 * @return the schema ID
	 * @throws MetaDataException
	 *             in case of any error
	 */
	public static SchemaID<MetadataVersion> createSchemaID(
			WrapperSession wrapperSession, String schemaName)
			throws MetaDataException {
		// Needs MetaDataManager to have been created; before that getInstance returns null and
		// this line throws NullPointerException.
		CatalogSession catalog = MetaDataManager.getInstance()
				.getDatabaseMetaDataManager().getCatalogSession(wrapperSession);
		// The source catalog and schema names are looked up per schema, since one session can map
		// schemas to different sources.
		String sourceCatalogName = catalog.getSourceCatalogName(schemaName);
		String sourceSchemaName = catalog.getSourceSchemaName(schemaName);
		// The catalog ID comes from the cached catalog, not from a fresh createCatalogID on the
		// session.
		CatalogID<MetadataVersion> catalogID = catalog.getCatalog()
				.getCatalogID();
		return new SchemaID<MetadataVersion>(catalogID, schemaName,
				sourceCatalogName, sourceSchemaName);
	}

	/**
	 * Creates a table ID from the wrapper and the meta data name
	 * 
	 * @param wrapperSession
	 *            the wrapper session for which the meta data ID must be created
	 * @param schemaName
	 *            the schema name
	 * @param tableName
	 *            the table name
	 * @return the table ID
	 * @throws MetaDataException
	 *             in case of any error
	 */
	public static TableID<MetadataVersion> createTableID(
			WrapperSession wrapperSession, String schemaName, String tableName)
			throws MetaDataException {
		// Each call resolves the schema again through the catalog session; callers building many
		// IDs for one table may reuse a TableID.
		return new TableID<MetadataVersion>(createSchemaID(wrapperSession,
				schemaName), tableName);
	}

	/**
	 * Creates a column ID from the wrapper and the meta data names
	 * 
	 * @param wrapperSession
	 *            the wrapper session for which the meta data ID must be created
	 * @param schemaName
	 *            the schema name
	 * @param tableName
	 *            the table name
	 * @param columnName
	 *            the column name
	 * @return the column ID corresponding to the wrapper and the meta data names
	 */
	public static ColumnID createColumnID(WrapperSession wrapperSession,
			String schemaName, String tableName, String columnName) throws MetaDataException {
		return new ColumnID<MetadataVersion>(createTableID(wrapperSession, schemaName, tableName), columnName);
	}

	/**
	 * Creates a column ID from the table ID and the column name
	 * 
	 * @param tableID
	 *            the table ID of the column
	 * @param columnName
	 *            the column name
	 * @return the column ID corresponding to the table ID and the column name
	 */
	public static ColumnID createColumnID(TableID<MetadataVersion> tableID,
			String columnName) throws MetaDataException {
		// Declared to throw MetaDataException although this path cannot raise it.
		return new ColumnID<MetadataVersion>(tableID, columnName);
	}
}
