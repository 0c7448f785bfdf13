/*
 * Declares the storage contract for database metadata, organised as catalogs, schemas, tables,
 * columns, keys and foreign keys. Each level has add, delete and get operations. The overloads
 * narrow the scope step by step: everything, then one catalog, then a schema, then a table, then
 * one named item. Reads return R-prefixed types that extend MetaDataIterator, so a single result
 * object stands for the matching rows and exposes the current row's fields. Every operation
 * reports failure through DatabaseMetaDataRepositoryException, and instances come from
 * DatabaseMetaDataRepositoryFactory.
 */
package com.torvevia.datafederator.server.metadata.repository;

public interface DatabaseMetaDataRepository {

	// catalogs methods
	public void addCatalogs(RCatalogs inMetaData)
			throws DatabaseMetaDataRepositoryException;

	/**
	 * The int flag follows the values documented on RCatalogs.getRepositoryStatus: 0 for deleted
	 * and 1 for updated.
	 */
	public void updateCatalogStatus(String inCatalogName, int isActive)
			throws DatabaseMetaDataRepositoryException;

	/**
	 * Removes one catalog by name; the no-argument overload below covers every catalog.
	 */
	public void deleteCatalog(String inCatalogName)
			throws DatabaseMetaDataRepositoryException;

	public void deleteCatalogs() throws DatabaseMetaDataRepositoryException;

	/**
	 * Returns the same RCatalogs type as getCatalogs, so a lookup by name is read through the same
	 * iterator interface as the full listing.
	 */
	public RCatalogs getCatalog(String inCatalogName)
			throws DatabaseMetaDataRepositoryException;

	public RCatalogs getCatalogs() throws DatabaseMetaDataRepositoryException;

	// schemas methods
	public void addSchemas(RSchemas inMetaData)
			throws DatabaseMetaDataRepositoryException;

	/**
	 * The status argument uses the RSchemas.getRepositoryStatus values: 0 for deleted and 1 for
	 * updated.
	 */
	public void updateSchemaStatus(String inCatalogName, String inSchemaName,
			int inRepositoryStatus) throws DatabaseMetaDataRepositoryException;

	public void deleteSchema(String inCatalogName, String inSchemaName)
			throws DatabaseMetaDataRepositoryException;

	/**
	 * Scoped to one catalog, while the overload with no arguments applies to all schemas.
	 */
	public void deleteSchemas(String inCatalogName)
			throws DatabaseMetaDataRepositoryException;

	public void deleteSchemas() throws DatabaseMetaDataRepositoryException;

	public RSchemas getSchema(String inCatalogName, String inSchemaName)
			throws DatabaseMetaDataRepositoryException;

	public RSchemas getSchemas(String inCatalogName)
			throws DatabaseMetaDataRepositoryException;

	public RSchemas getSchemas() throws DatabaseMetaDataRepositoryException;

	// tables methods
	public void addTables(RTables inMetaData)
			throws DatabaseMetaDataRepositoryException;

	/**
	 * The status argument uses the RTables.getRepositoryStatus values: 0 for deleted and 1 for
	 * updated.
	 */
	public void updateTableStatus(String inCatalogName, String inSchemaName,
			String inTableName, int inRepositoryStatus)
			throws DatabaseMetaDataRepositoryException;

	/**
	 * Table deletes narrow in the same order as the reads: no names, then catalog, then catalog
	 * and schema, then all three names.
	 */
	public void deleteTable(String inCatalogName, String inSchemaName,
			String inTableName) throws DatabaseMetaDataRepositoryException;

	public void deleteTables(String inCatalogName, String inSchemaName)
			throws DatabaseMetaDataRepositoryException;

	public void deleteTables(String inCatalogName)
			throws DatabaseMetaDataRepositoryException;

	public void deleteTables() throws DatabaseMetaDataRepositoryException;

	/**
	 * Takes the same three names as getTable, so the two differ only by method name and not by
	 * signature.
	 */
	public RTables getTablesJDBC(String inCatalogName, String inSchemaName,
			String inTableName) throws DatabaseMetaDataRepositoryException;

	public RTables getTable(String inCatalogName, String inSchemaName,
			String inTableName) throws DatabaseMetaDataRepositoryException;

	public RTables getTables(String inCatalogName, String inSchemaName)
			throws DatabaseMetaDataRepositoryException;

	public RTables getTables(String inCatalogName)
			throws DatabaseMetaDataRepositoryException;

	public RTables getTables() throws DatabaseMetaDataRepositoryException;

	// columns methods
	public void addColumns(RColumns inColumn)
			throws DatabaseMetaDataRepositoryException;

	/**
	 * Column deletes mirror the column reads, from one named column up to the whole repository
	 * with no arguments.
	 */
	public void deleteColumn(String inCatalogName, String inSchemaName,
			String inTableName, String inColumnName)
			throws DatabaseMetaDataRepositoryException;

	public void deleteColumns(String inCatalogName, String inSchemaName,
			String inTableName) throws DatabaseMetaDataRepositoryException;

	public void deleteColumns(String inCatalogName, String inSchemaName)
			throws DatabaseMetaDataRepositoryException;

	public void deleteColumns(String inCatalogName)
			throws DatabaseMetaDataRepositoryException;

	public void deleteColumns() throws DatabaseMetaDataRepositoryException;

	/**
	 * The only column lookup with a fourth argument, inPattern, which is separate from the exact
	 * inColumnName taken by getColumn.
	 */
	public RColumns getColumnsJDBC(String inCatalogName, String inSchemaName,
			String inTableName, String inPattern)
			throws DatabaseMetaDataRepositoryException;

	public RColumns getColumn(String inCatalogName, String inSchemaName,
			String inTableName, String inColumnName)
			throws DatabaseMetaDataRepositoryException;

	public RColumns getColumns(String inCatalogName, String inSchemaName,
			String inTableName) throws DatabaseMetaDataRepositoryException;

	public RColumns getColumns(String inCatalogName, String inSchemaName)
			throws DatabaseMetaDataRepositoryException;

	public RColumns getColumns(String inCatalogName)
			throws DatabaseMetaDataRepositoryException;

	public RColumns getColumns() throws DatabaseMetaDataRepositoryException;

	// keys methods
	public void addKeys(RKeys inKeys) throws DatabaseMetaDataRepositoryException;

	/**
	 * Key deletes have no single-key form; the narrowest scope is one table.
	 */
	public void deleteKeys(String inCatalogName, String inSchemaName,
			String inTableName) throws DatabaseMetaDataRepositoryException;

	public void deleteKeys(String inCatalogName, String inSchemaName)
			throws DatabaseMetaDataRepositoryException;

	public void deleteKeys(String inCatalogName)
			throws DatabaseMetaDataRepositoryException;

	public void deleteKeys() throws DatabaseMetaDataRepositoryException;

	/**
	 * RKeys carries an isPrimary flag, which lets one result type serve both getKeys and the
	 * getPrimaryKeys family below.
	 */
	public RKeys getKeys(String inCatalogName, String inSchemaName,
			String inTableName) throws DatabaseMetaDataRepositoryException;

	public RKeys getKeys(String inCatalogName, String inSchemaName)
			throws DatabaseMetaDataRepositoryException;

	public RKeys getKeys(String inCatalogName)
			throws DatabaseMetaDataRepositoryException;

	public RKeys getKeys() throws DatabaseMetaDataRepositoryException;

	public RKeys getPrimaryKeys(String inCatalogName, String inSchemaName,
			String inTableName) throws DatabaseMetaDataRepositoryException;

	public RKeys getPrimaryKeys(String inCatalogName, String inSchemaName)
			throws DatabaseMetaDataRepositoryException;

	public RKeys getPrimaryKeys(String inCatalogName)
			throws DatabaseMetaDataRepositoryException;

	public RKeys getPrimaryKeys() throws DatabaseMetaDataRepositoryException;

	/**
	 * Exists only in the table-level form, unlike getPrimaryKeys, which also has catalog, schema
	 * and repository-wide overloads.
	 */
	public RKeys getPrimaryKeysJDBC(String inCatalogName, String inShcemaName,
			String inTableName) throws DatabaseMetaDataRepositoryException;

	// foreign keys methods
	public void addForeignKeys(RForeignKeys inForeignKeys)
			throws DatabaseMetaDataRepositoryException;

	/**
	 * Foreign key deletes stop at table scope, like key deletes.
	 */
	public void deleteForeignKeys(String inCatalogName, String inSchemaName,
			String inTableName) throws DatabaseMetaDataRepositoryException;

	public void deleteForeignKeys(String inCatalogName, String inSchemaName)
			throws DatabaseMetaDataRepositoryException;

	public void deleteForeignKeys(String inCatalogName)
			throws DatabaseMetaDataRepositoryException;

	public void deleteForeignKeys() throws DatabaseMetaDataRepositoryException;

	/**
	 * RForeignKeys exposes both the FK side and the PK side of each row, with catalog, schema,
	 * table and column names plus a key sequence for multi-column keys.
	 */
	public RForeignKeys getForeignKeys(String inCatalogName,
			String inSchemaName, String inTableName)
			throws DatabaseMetaDataRepositoryException;

	/**
	 * Shares its signature and result type with getExportedKeysJDBC, so the direction is chosen
	 * only by which method is called.
	 */
	public RForeignKeys getImportedKeysJDBC(String inCatalogName,
			String inSchemaName, String inTableName)
			throws DatabaseMetaDataRepositoryException;

	public RForeignKeys getExportedKeysJDBC(String inCatalogName,
			String inSchemaName, String inTableName)
			throws DatabaseMetaDataRepositoryException;

	public RForeignKeys getForeignKeys(String inCatalogName, String inSchemaName)
			throws DatabaseMetaDataRepositoryException;

	public RForeignKeys getForeignKeys(String inCatalogName)
			throws DatabaseMetaDataRepositoryException;

	public RForeignKeys getForeignKeys() throws DatabaseMetaDataRepositoryException;


	// common methods 
	public void renameCatalog(String inOldName, String inNewName)
			throws DatabaseMetaDataRepositoryException;
	
	/**
	 * Kept separate from shutdown, so clearing the stored metadata and shutting down the
	 * repository are distinct calls.
	 */
	public void clear() throws DatabaseMetaDataRepositoryException;
    
	public void shutdown() throws DatabaseMetaDataRepositoryException;

}
