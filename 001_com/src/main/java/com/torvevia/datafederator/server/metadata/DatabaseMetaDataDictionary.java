package com.torvevia.datafederator.server.metadata;

/**
 * Use to access meta data of the database
 * 
 */
public interface DatabaseMetaDataDictionary {

	/**
	 * Gets a catalogs iterator
	 * 
	 * @return a catalogs iterator
	 * @throws MetaDataException
	 *             in case of any error
	 */
	CatalogIterator getCatalogs() throws MetaDataException;

	/**
	 * Gets the iterator on schemas for all catalogs
	 * 
	 * @return the iterator on schemas for all catalogs
	 * @throws MetaDataException
	 *             in case of any error
	 */
	SchemaIterator getSchemas() throws MetaDataException;

	/**
	 * Gets the iterator on schemas
	 * 
	 * @param catalog
	 *            the catalog to get the schemas for
	 * @return the iterator on schemas
	 * @throws MetaDataException
	 *             in case of any error
	 */
	SchemaIterator getSchemas(String catalog) throws MetaDataException;

	/**
	 * Gets an iterator on all the tables of the specified catalog
	 * 
	 * @param catalogName
	 * @return an iterator on all the tables of the specified catalog
	 * @throws MetaDataException
	 *             in case of any error
	 */
	TableIterator getTables(String catalogName) throws MetaDataException;

	/**
	 * Gets an iterator on all the tables of the specified catalog and with the
	 * specified schema
	 * 
	 * @param catalogName
	 * @param schema
	 * @return an iterator on all the tables of the specified catalog and with
	 *         the specified schema
	 * @throws MetaDataException
	 *             in case of any error
	 */
	TableIterator getTables(String catalogName, String schema)
			throws MetaDataException;

	/**
	 * Gets an iterator on a single table for the specified catalog and schema
	 * 
	 * @param catalogName
	 * @param schema
	 * @param tableName
	 * @return an iterator on a single table for the specified catalog and schema
	 * @throws MetaDataException
	 *             in case of any error
	 */
	TableIterator getTables(String catalogName, String schema, String tableName)
			throws MetaDataException;

	/**
	 * Gets an iterator on all the tables of the specified catalog
	 * 
	 * @param catalogName
	 * @param schema
	 * @param tableName
	 * @return an iterator on all the tables of the specified catalog and with
	 *         the specified schema
	 * @throws MetaDataException
	 *             in case of any error
	 */
	TableIterator getTablesJDBC(String catalogName, String schema,
			String tableName) throws MetaDataException;

	/**
	 * Gets an iterator on all the columns of the specified catalog
	 * 
	 * @param catalogName
	 * @return an iterator on all the columns of the specified catalog
	 * @throws MetaDataException
	 *             in case of any error
	 */
	ColumnIterator getColumns(String catalogName) throws MetaDataException;

	/**
	 * Gets an iterator on all the columns of the specified catalog and the
	 * specified schema
	 * 
	 * @param catalogName
	 * @param schema
	 * @return an iterator on all the columns of the specified catalog and the
	 *         specified schema
	 * @throws MetaDataException
	 *             in case of any error
	 */
	ColumnIterator getColumns(String catalogName, String schema)
			throws MetaDataException;

	/**
	 * Gets an iterator on all the columns of the specified catalog, the
	 * specified schema and the specified table
	 * 
	 * @param catalogName
	 * @param schema
	 * @param tableName
	 * @return an iterator on all the columns of the specified catalog, the
	 *         specified schema and the specified table
	 * @throws MetaDataException
	 *             in case of any error
	 */
	ColumnIterator getColumns(String catalogName, String schema,
			String tableName) throws MetaDataException;

	/**
	 * Gets an iterator on a single column of the specified catalog, schema and
	 * table
	 * 
	 * @param catalogName
	 * @param schema
	 * @param tableName
	 * @param columnName
	 * @return an iterator on a single column of the specified catalog, schema
	 *         and table
	 * @throws MetaDataException
	 *             in case of any error
	 */
	ColumnIterator getColumns(String catalogName, String schema,
			String tableName, String columnName) throws MetaDataException;

	/**
	 * Gets an iterator on all the columns of the specified catalog, the
	 * specified schema, the specified table and with the specified column name
	 * 
	 * @param catalogName
	 * @param schema
	 * @param tableName
	 * @param columnName
	 * @return an iterator on all the columns of the specified catalog, the
	 *         specified schema, the specified table and with the specified
	 *         column name
	 * @throws MetaDataException
	 *             in case of any error
	 */
	ColumnIterator getColumnsJDBC(String catalogName, String schema,
			String tableName, String columnName) throws MetaDataException;

	/**
	 * Gets an iterator on all the keys of the specified catalog, the specified
	 * schema and the specified table
	 * 
	 * @param catalogName
	 * @param schema
	 * @param tableName
	 * @return an iterator on all the keys of the specified catalog, the
	 *         specified schema and the specified table
	 * @throws MetaDataException
	 *             in case of any error
	 */
	KeyIterator getKeys(String catalogName, String schema, String tableName)
			throws MetaDataException;

	/**
	 * The JDBC variants return primary keys restricted to the given catalog, schema and table.
	 */
	KeyIterator getPrimaryKeysJDBC(String catalogName, String schema,
			String tableName) throws MetaDataException;

	/**
	 * Foreign keys of the given table; see the imported and exported variants for the two
	 * directions.
	 */
	ForeignKeyIterator getForeignKeysJDBC(String catalogName, String schema,
			String tableName) throws MetaDataException;

	/**
	 * Keys defined in the given table that point at other tables' primary keys.
	 */
	ForeignKeyIterator getImportedKeysJDBC(String catalogName, String schema,
			String tableName) throws MetaDataException;

	/**
	 * Keys in other tables that point at the given table's primary key.
	 */
	ForeignKeyIterator getExportedKeysJDBC(String catalogName, String schema,
			String tableName) throws MetaDataException;

}
