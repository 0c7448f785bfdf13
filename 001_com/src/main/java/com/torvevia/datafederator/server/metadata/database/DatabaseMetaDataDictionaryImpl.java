package com.torvevia.datafederator.server.metadata.database;

import com.torvevia.datafederator.server.engine.QuerySession;
import com.torvevia.datafederator.server.metadata.CatalogIterator;
import com.torvevia.datafederator.server.metadata.ColumnIterator;
import com.torvevia.datafederator.server.metadata.DatabaseMetaDataDictionary;
import com.torvevia.datafederator.server.metadata.ForeignKeyIterator;
import com.torvevia.datafederator.server.metadata.KeyIterator;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.SchemaIterator;
import com.torvevia.datafederator.server.metadata.TableIterator;
import com.torvevia.datafederator.server.wrappermanager.WrapperManager;

/**
 * Turns the name-based and JDBC-style lookups into Pattern objects and opens the matching metadata
 * iterator for the session.
 */
public class DatabaseMetaDataDictionaryImpl implements DatabaseMetaDataDictionary {

	private QuerySession querySession;


	/**
	 * Constructor
	 * 
	 * @param wrapperManager the wrapper manager
	 * @param session the session of the user which run the query
	 */
	public DatabaseMetaDataDictionaryImpl(WrapperManager wrapperManager, QuerySession session) {
		// The wrapper manager is not kept. Every lookup goes through the query session.
		querySession = session;
	}
	
	/**
	 * Generate an iterator on all available catalogs
     * @return the catalog iterator
     */
	@Override
	public CatalogIterator getCatalogs() throws MetaDataException {
		// A JDBC pattern with a null value is used here, and below, to mean "match any name".
		Pattern catalogPattern = new Pattern(Pattern.Type.JDBC, null);
		// The boolean flag is passed as false here. Its meaning is defined by CatalogIteratorImpl.
		return new CatalogIteratorImpl(querySession, catalogPattern, false);
	}

    /**
     * Generate an iterator on all available schemas
     *
     * @return the schema iterator
     */
	@Override
	public SchemaIterator getSchemas() throws MetaDataException {
		Pattern catalogPattern = new Pattern(Pattern.Type.JDBC, null);
		Pattern schemaPattern = new Pattern(Pattern.Type.JDBC, null);
		return new SchemaIteratorImpl(querySession, catalogPattern, schemaPattern);
	}

	/**
	 * Generate an iterator on all available schemas
     * @param catalog the catalog, meaning the iteration will only cover that catalog
     *
     * @return the schema iterator
	 */
	@Override
	public SchemaIterator getSchemas(String catalog) throws MetaDataException {
		// An EQUALITY pattern compares the name exactly, so wildcard characters in the argument
		// are not expanded.
		Pattern catalogPattern = new Pattern(Pattern.Type.EQUALITY, catalog);
		Pattern schemaPattern = new Pattern(Pattern.Type.JDBC, null);
		return new SchemaIteratorImpl(querySession, catalogPattern, schemaPattern);
	}
	
    /**
     * Generate an iterator on all available tables for the given catalog
     * @param catalogName the catalog name used for the iteration
     * @return the table iterator
     * @throws MetaDataException
     */
	@Override
	public TableIterator getTables(String catalogName) throws MetaDataException {
		Pattern catalogPattern = new Pattern(Pattern.Type.EQUALITY, catalogName);
		Pattern schemaPattern = new Pattern(Pattern.Type.JDBC, null);
		Pattern tablePattern = new Pattern(Pattern.Type.JDBC, null);
		return new TableIteratorImpl(querySession, catalogPattern, schemaPattern, tablePattern);
	}

    /**
     * Generate an iterator on all tables for the given catalog and schema
     * @param catalogName the catalog name used for the iteration
     * @param schemaName the schema name used for the iteration
     * @return the table iterator
     * @throws MetaDataException
     */
	@Override
	public TableIterator getTables(String catalogName, String schemaName) throws MetaDataException {
		Pattern catalogPattern = new Pattern(Pattern.Type.EQUALITY, catalogName);
		Pattern schemaPattern = new Pattern(Pattern.Type.EQUALITY, schemaName);
		Pattern tablePattern = new Pattern(Pattern.Type.JDBC, null);
		return new TableIteratorImpl(querySession, catalogPattern, schemaPattern, tablePattern);
	}

    /**
     * Generate an iterator on the table with the given catalog, schema and table names
     * @param catalogName the catalog name used for the iteration
     * @param schemaName the schema name used for the iteration
     * @param tableName the table name used for the iteration
     * @return the table iterator
     * @throws MetaDataException
     */
	@Override
	public TableIterator getTables(String catalogName, String schemaName, String tableName) throws MetaDataException {
		Pattern catalogPattern = new Pattern(Pattern.Type.EQUALITY, catalogName);
		Pattern schemaPattern = new Pattern(Pattern.Type.EQUALITY, schemaName);
		Pattern tablePattern = new Pattern(Pattern.Type.EQUALITY, tableName);
		return new TableIteratorImpl(querySession, catalogPattern, schemaPattern, tablePattern);
	}

    /**
     * Generate an iterator on all tables for the given patterns
     * @param catalogName the catalog name used for the iteration
     * @param schemaPattern the schema pattern used for the iteration
     * @param tablePattern the table pattern used for the iteration
     * @return the table iterator
     * @throws MetaDataException
     */
	@Override
	public TableIterator getTablesJDBC(String catalogName, String schemaPattern, String tablePattern) throws MetaDataException {
		Pattern catalogPattern;
		Pattern sPattern;
		Pattern tPattern;
		// JDBC rules apply here: a null catalog means no filter on the catalog, while any given
		// catalog name must match exactly. Schema and table are passed on as JDBC patterns even
		// when null, and a null pattern matches all.
		if (catalogName == null) {
			catalogPattern = new Pattern(Pattern.Type.JDBC, null);
		} else {
			catalogPattern = new Pattern(Pattern.Type.EQUALITY, catalogName);
		}
		sPattern = new Pattern(Pattern.Type.JDBC, schemaPattern);
		tPattern = new Pattern(Pattern.Type.JDBC, tablePattern);
		return new TableIteratorImpl(querySession, catalogPattern, sPattern, tPattern);
		
	}

    /**
     * Generate an iterator on the columns of all tables for the given catalog
     * @param catalogName the catalog name used for the iteration
     * @return the column iterator
     * @throws MetaDataException
     */
	@Override
	public ColumnIterator getColumns(String catalogName) throws MetaDataException {
		Pattern catalogPattern = new Pattern(Pattern.Type.EQUALITY, catalogName);
		Pattern schemaPattern = new Pattern(Pattern.Type.JDBC, null);
		Pattern tablePattern = new Pattern(Pattern.Type.JDBC, null);
		Pattern columnPattern = new Pattern(Pattern.Type.JDBC, null);
		return new ColumnIteratorImpl(querySession, catalogPattern, schemaPattern, tablePattern, columnPattern);
	}

    /**
     * Generate an iterator on the columns of all tables for the given catalog and schema
     * @param catalogName the catalog name used for the iteration
     * @param schemaName the schema name used for the iteration
     * @return the column iterator
     * @throws MetaDataException
     */
	@Override
	public ColumnIterator getColumns(String catalogName, String schemaName) throws MetaDataException {
		Pattern catalogPattern = new Pattern(Pattern.Type.EQUALITY, catalogName);
		Pattern schemaPattern = new Pattern(Pattern.Type.EQUALITY, schemaName);
		Pattern tablePattern = new Pattern(Pattern.Type.JDBC, null);
		Pattern columnPattern = new Pattern(Pattern.Type.JDBC, null);
		return new ColumnIteratorImpl(querySession, catalogPattern, schemaPattern, tablePattern, columnPattern);
	}

    /**
     * Generate an iterator on the columns of the given catalog, schema and table
     *
     * @param catalogName the catalog name used for the iteration
     * @param schemaName the schema name used for the iteration
     * @param tableName the table name used for the iteration
     * @return the column iterator
     * @throws MetaDataException
     */
	@Override
	public ColumnIterator getColumns(String catalogName, String schemaName, String tableName) throws MetaDataException {
		Pattern catalogPattern = new Pattern(Pattern.Type.EQUALITY, catalogName);
		Pattern schemaPattern = new Pattern(Pattern.Type.EQUALITY, schemaName);
		Pattern tablePattern = new Pattern(Pattern.Type.EQUALITY, tableName);
		// The column pattern stays open, so a table with no columns gives no rows instead of an
		// error. The COLUMN_NOT_FOUND check in ColumnIteratorImpl applies only to an EQUALITY
		// column pattern.
		Pattern columnPattern = new Pattern(Pattern.Type.JDBC, null);
		return new ColumnIteratorImpl(querySession, catalogPattern, schemaPattern, tablePattern, columnPattern);
	}

    /**
     * Generate an iterator on the column with the given catalog, schema, table and column names
     *
     * @param catalogName the catalog name used for the iteration
     * @param schemaName the schema name used for the iteration
     * @param tableName the table name used for the iteration
     * @param columnName the column name used for the iteration
     * @return the column iterator
     * @throws MetaDataException
     */
	@Override
	public ColumnIterator getColumns(String catalogName, String schemaName, String tableName, String columnName) throws MetaDataException {
		Pattern catalogPattern = new Pattern(Pattern.Type.EQUALITY, catalogName);
		Pattern schemaPattern = new Pattern(Pattern.Type.EQUALITY, schemaName);
		Pattern tablePattern = new Pattern(Pattern.Type.EQUALITY, tableName);
		// With an exact column name, any table visited that lacks the column makes
		// ColumnIteratorImpl throw COLUMN_NOT_FOUND.
		Pattern columnPattern = new Pattern(Pattern.Type.EQUALITY, columnName);
		return new ColumnIteratorImpl(querySession, catalogPattern, schemaPattern, tablePattern, columnPattern);
	}

    /**
     * Generate an iterator on the columns of all tables for the given JDBC conform patterns
     * @param catalogName the catalog name used for the iteration
     * @param schemaPattern the schema pattern used for the iteration
     * @param tablePattern the table pattern used for the iteration
     * @param columnPattern the column pattern used for the iteration
     * @return the column iterator
     * @throws MetaDataException
     */
	@Override
	public ColumnIterator getColumnsJDBC(String catalogName, String schemaPattern, String tablePattern, String columnPattern) throws MetaDataException {
		Pattern catalogPattern;
		Pattern sPattern;
		Pattern tPattern;
		Pattern cPattern;
		
		// Only the catalog is treated as an exact name. Schema, table and column arguments keep
		// JDBC wildcard meaning.
		if (catalogName == null) {
			catalogPattern = new Pattern(Pattern.Type.JDBC, null);
		} else {
			catalogPattern = new Pattern(Pattern.Type.EQUALITY, catalogName);
		}
		sPattern = new Pattern(Pattern.Type.JDBC, schemaPattern);
		tPattern = new Pattern(Pattern.Type.JDBC, tablePattern);
		// Because the column pattern is always JDBC here, a column that is not found never raises
		// COLUMN_NOT_FOUND and simply yields no rows.
		cPattern = new Pattern(Pattern.Type.JDBC, columnPattern);
		return new ColumnIteratorImpl(querySession, catalogPattern, sPattern, tPattern, cPattern);
	}

	/**
	 * Return the imported keys for those tables matching the given filters.
	 * 
	 * @param fkCatalogName - Foreign table catalog name, null matches all
	 * @param fkSchemaName - Foreign table schema name, null matches all
	 * @param fkTableName - Foreign table name, null matches all
	 * @return an iterator over the retrieved imported keys
	 * @throws MetaDataException
     *
	 * @see java.sql.DatabaseMetaData#getImportedKeys(String, String, String)
	 */
	@Override
	public ForeignKeyIterator getForeignKeysJDBC(String fkCatalogName, String fkSchemaName, String fkTableName) throws MetaDataException {
		Pattern fkCatalogPattern;
		Pattern fkSchemaPattern;
		Pattern fkTablePattern;
		
		// Each null filter becomes match-all and each given value is matched exactly. Wildcards
		// are not expanded for key lookups.
		if (fkCatalogName == null) {
			fkCatalogPattern = new Pattern(Pattern.Type.JDBC, null);
		}
		else {
			fkCatalogPattern = new Pattern(Pattern.Type.EQUALITY, fkCatalogName);
		}
		
		if (fkSchemaName == null) {
			fkSchemaPattern = new Pattern(Pattern.Type.JDBC, null);
		}
		else {
			fkSchemaPattern = new Pattern(Pattern.Type.EQUALITY, fkSchemaName);
		}
		
		if (fkTableName == null) {
			fkTablePattern = new Pattern(Pattern.Type.JDBC, null);
		}
		else {
			fkTablePattern = new Pattern(Pattern.Type.EQUALITY, fkTableName);
		}
		
		// The iterator returns imported keys, meaning the foreign keys declared on the tables that
		// match.
		return new ForeignKeyIteratorImpl(querySession, fkCatalogPattern, fkSchemaPattern, fkTablePattern);
	}

	@Override
	public KeyIterator getKeys(String catalogName, String schemaName,
			String tableName) throws MetaDataException {		
		Pattern catalogPattern = new Pattern(Pattern.Type.EQUALITY, catalogName);
		Pattern schemaPattern = new Pattern(Pattern.Type.EQUALITY, schemaName);
		Pattern tablePattern = new Pattern(Pattern.Type.EQUALITY, tableName);
		// Every part of the name is exact here, and the final flag is false. getPrimaryKeysJDBC
		// passes true to the same iterator.
		return new KeyIteratorImpl(querySession, catalogPattern, schemaPattern, tablePattern, false);
	}

	@Override
	public ForeignKeyIterator getExportedKeysJDBC(String pkCatalogName,
			String pkSchemaName, String pkTableName) throws MetaDataException {
		Pattern pkCatalogPattern;
		Pattern pkSchemaPattern;
		Pattern pkTablePattern;
		
		// The null-means-all handling is the same as for imported keys, but the filters select the
		// primary-key table that other tables refer to.
		if (pkCatalogName == null) {
			pkCatalogPattern = new Pattern(Pattern.Type.JDBC, null);
		}
		else {
			pkCatalogPattern = new Pattern(Pattern.Type.EQUALITY, pkCatalogName);
		}
		
		if (pkSchemaName == null) {
			pkSchemaPattern = new Pattern(Pattern.Type.JDBC, null);
		}
		else {
			pkSchemaPattern = new Pattern(Pattern.Type.EQUALITY, pkSchemaName);
		}
		
		if (pkTableName == null) {
			pkTablePattern = new Pattern(Pattern.Type.JDBC, null);
		}
		else {
			pkTablePattern = new Pattern(Pattern.Type.EQUALITY, pkTableName);
		}
		
		return new ExportedKeyIteratorImpl(querySession, pkCatalogPattern, pkSchemaPattern, pkTablePattern);
	}

	/**
	 * Return the imported keys for those tables matching the given filters.
	 * 
	 * @param fkCatalogName - Foreign table catalog name, null matches all
	 * @param fkSchemaName - Foreign table schema name, null matches all
	 * @param fkTableName - Foreign table name, null matches all
	 * @return an iterator over the retrieved imported keys
	 * @throws MetaDataException
     *
	 * @see java.sql.DatabaseMetaData#getImportedKeys(String, String, String)
	 */
	@Override
	public ForeignKeyIterator getImportedKeysJDBC(String fkCatalogName,
			String fkSchemaName, String fkTableName) throws MetaDataException {
        // same signature as getForeignKeysJDBC()
		return getForeignKeysJDBC(fkCatalogName, fkSchemaName, fkTableName);
	}
	
	@Override
	public KeyIterator getPrimaryKeysJDBC(String catalogName, String schemaName, String tableName) throws MetaDataException {
		Pattern catalogPattern;
		Pattern schemaPattern;
		Pattern tablePattern;
		
		// Same null handling as the key lookups above. Any name given is taken exactly, not as a
		// JDBC pattern.
		if (catalogName == null) {
			catalogPattern = new Pattern(Pattern.Type.JDBC, null);
		}
		else {
			catalogPattern = new Pattern(Pattern.Type.EQUALITY, catalogName);
		}
		
		if (schemaName == null) {
			schemaPattern = new Pattern(Pattern.Type.JDBC, null);
		}
		else {
			schemaPattern = new Pattern(Pattern.Type.EQUALITY, schemaName);
		}
		
		if (tableName == null) {
			tablePattern = new Pattern(Pattern.Type.JDBC, null);
		}
		else {
			tablePattern = new Pattern(Pattern.Type.EQUALITY, tableName);
		}
		
		// Passing true is the only difference from getKeys, which passes false to the same
		// iterator.
		return new KeyIteratorImpl(querySession, catalogPattern, schemaPattern, tablePattern, true);
	}
}
