/*
 * Describes one JDBC data source to the federation layer: catalog and schema defaults, identifier
 * quoting, table existence, and capability and tuning flags. The constructor borrows a pooled
 * connection once to read the catalog separator, quote string, current catalog and user name from
 * DatabaseMetaData, then hands it back. Those cached values drive getQualifiedTableName,
 * getQualifiedColumnName and getEscapedIdentifier. Column, key, foreign key, table, schema and
 * statistics lookups are passed to Jdbc* helper objects built on each call, and several of these
 * receive this instance. Function and collation questions go to a DatabaseCapabilities built from
 * the connection's translation file, while the remaining flags and limits are read from
 * JdbcWrapperParameters.
 */
package com.torvevia.datafederator.wrappers.Jdbc;

import com.torvevia.datafederator.spi.wrapper.ColumnsMetaData;
import com.torvevia.datafederator.spi.wrapper.ForeignKeys;
import com.torvevia.datafederator.spi.wrapper.Keys;
import com.torvevia.datafederator.spi.wrapper.SchemasMetaData;
import com.torvevia.datafederator.spi.wrapper.TablesMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.spi.wrapper.WrapperStatistics;
import com.torvevia.datafederator.spi.wrapper.WrapperStrategies;
import com.torvevia.datafederator.wrappers.Common.Databases.DatabaseCapabilities;
import com.torvevia.datafederator.wrappers.Common.TranslationManager;
import com.torvevia.datafederator.wrappers.Common.Translator;
import com.sap.tracelog.TraceLog;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public class JdbcWrapperMetaData implements WrapperMetaData
{
	/**
	 * Used when the driver reports an empty catalog separator, so catalog and schema are still
	 * joined by a dot.
	 */
	private static final String DEFAULT_CATALOG_QUALIFIER = ".";

  private JdbcConnectionPool	jdbcConnectionPool;

	/**
	 * These two flags are copied from the parameters once, in the constructor. Name building and
	 * the defaults use these copies, whereas supportsCatalog() and supportsSchema() read the
	 * parameters on every call.
	 */
	private boolean						supportsSchema;
	private boolean						supportsCatalog;
	/**
	 * Placed between the catalog and schema parts of a qualified name. The constructor overwrites
	 * it with the driver's catalog separator.
	 */
	private String						catalogQualifier = DEFAULT_CATALOG_QUALIFIER;
	private String						defaultCatalog;
	private String						defaultSchema;
	/**
	 * Whenever construction succeeds, this is replaced by the driver's quote string, or by an
	 * empty string when the driver gives null or a single space.
	 */
	private String						identifierQuoteString = "\""; // default
	/**
	 * When null, embedded quotes are doubled. When set, it is put in front of each embedded quote
	 * (see getEscapedIdentifier).
	 */
	private String						escapeIdentifierQuoteString;
	/**
	 * Taken as is from the parameters and returned by getCapabilities without being parsed here.
	 */
	private String						xmlCapabilities;

	private DatabaseCapabilities databaseCapabilities;

	protected JdbcWrapperParameters		parameters;
	protected JdbcWrapperConnection		wrapperConnection;
	/**
	 * When true, getKeys and getForeignKeys return null without touching the database.
	 */
	protected boolean ignoreKeys;

	/**
	 * The flags are read first because they decide whether the catalog and the user name are
	 * fetched at all. The connection goes back to the pool in the finally block whether the
	 * metadata reads succeed or fail, and the capabilities object is built only after that. A
	 * SQLException is reported to the pool against the connection and rethrown as a wrapper
	 * exception, so the constructor fails instead of leaving defaults half set.
	 */
	public JdbcWrapperMetaData(JdbcWrapperParameters parameters,
			JdbcWrapperConnection wrapperConnection) throws WrapperException
	{
		this.parameters = parameters;
		this.wrapperConnection = wrapperConnection;

		supportsCatalog = parameters.getSupportsCatalog();
		supportsSchema = parameters.getSupportsSchema();
		escapeIdentifierQuoteString = parameters.getEscapeIdentifierQuoteString();
		
		xmlCapabilities = parameters.getXmlCapabilities();
		
		ignoreKeys = parameters.getIgnoreKeys();		

		/* Get a connection from the pool */
		jdbcConnectionPool = wrapperConnection.getConnectionPool();
		// The connection is borrowed only for the metadata reads below; only the pool reference is
		// kept in a field.
		Connection connection = jdbcConnectionPool.acquire();

		try
		{
			/* Get meta-data from connection to instantiate the meta-data objects */
			DatabaseMetaData dmd = connection.getMetaData();

			// Gets default catalog qualifier
			catalogQualifier = dmd.getCatalogSeparator();
			
			// Gets some info for this wrapper
			if (supportsCatalog)
				defaultCatalog = connection.getCatalog();
			else
				defaultCatalog = null;
			// The login user name from the metadata becomes the default schema. When schemas or
			// catalogs are unsupported, the matching default stays null.
			if (supportsSchema)
				defaultSchema = dmd.getUserName();
			else
				defaultSchema = null;
			
			// Some drivers give an empty separator. For example, "" here falls back to "." so a
			// qualified name reads "c"."s"."t" rather than "c""s"."t".
			if (dmd.getCatalogSeparator().length()==0)
				catalogQualifier = DEFAULT_CATALOG_QUALIFIER;
			 
			// Gets quote identifier
			identifierQuoteString = dmd.getIdentifierQuoteString();
			// JDBC reports a single space when the database does not support quoted identifiers.
			// Mapping it to the empty string makes every name come out unquoted, e.g. sch.tbl.
			if(identifierQuoteString == null || identifierQuoteString.equals(" "))
			  {
			    identifierQuoteString = "";
			  }
		} catch (SQLException e) {
		  // The error is reported against the connection first. The finally block below still
		  // releases it.
		  jdbcConnectionPool.reportError(connection, e);
		  throw JdbcWrapperExceptionHelper.reportedSQLException(e);
		} finally
		{
			jdbcConnectionPool.release(connection);
		}
		
		// The translator is taken from the connection's bootstrap context and translation file.
		// Together with the two collation-compatibility settings, it feeds DatabaseCapabilities,
		// which answers the supports* questions about functions and collations.
		Translator functionTranslator = TranslationManager.getTranslator(wrapperConnection.getBootstrapContext(),wrapperConnection.getTranslationFile());
		
		this.databaseCapabilities = new DatabaseCapabilities(functionTranslator, parameters.getCompCollationCompatible(), parameters.getSortCollationCompatible());
	}

	/**
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getColumnsMetaData(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	@Override
	public ColumnsMetaData getColumnsMetaData(String catalog, String schema,
			String table) throws WrapperException
	{
	    if (TraceLog.S.wouldTrace()) TraceLog.S("Getting columns for " + table);
		// No database access happens here. The name triple is wrapped and handed, with this
		// instance, to JdbcColumnsMetaData.
		DatabaseTableName databaseTableName = new DatabaseTableName(catalog, schema, table);
		return new JdbcColumnsMetaData(wrapperConnection, parameters, this, databaseTableName);
	}

	/**
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getCapabilities()
	 */
	@Override
	public String getCapabilities()
	{
		return xmlCapabilities;
	}

	/**
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getKeys(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	@Override
	public Keys getKeys(String catalog, String schema, String table)
			throws WrapperException
	{
		// Checked before any name object or trace message is built.
		if(ignoreKeys) return null;
	    DatabaseTableName databaseTableName = new DatabaseTableName(catalog, schema, table);
		if (TraceLog.S.wouldTrace()) TraceLog.S("Getting keys for " + databaseTableName);
		try
		{
			// Any exception, checked or unchecked, is logged as a warning and turned into null.
			// Callers therefore see null both when keys are ignored and when retrieving them
			// fails.
			return new JdbcPrimaryKeys(wrapperConnection, parameters, databaseTableName);
		}
		catch (Exception e)
		{
			TraceLog.Warning("An error occurred while retrieving primary keys from the database : " + e);
		  TraceLog.S(e, "Exception:");
			return null;
		}

	}

	/**
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getForeignKeys(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	@Override
	public ForeignKeys getForeignKeys(String catalog, String schema, String table)
			throws WrapperException
	{
	  if (ignoreKeys) return null;
		DatabaseTableName databaseTableName = new DatabaseTableName(catalog, schema, table);
		if (TraceLog.S.wouldTrace()) TraceLog.S("Getting foreign keys for " + databaseTableName);
		try
		{
			// Same contract as getKeys: a failure yields null after a warning that carries the
			// exception.
			return new JdbcForeignKeys(wrapperConnection, parameters, databaseTableName, this);
		}
		catch (Exception e)
		{
			TraceLog.Warning(e, "An error occurred while retrieving foreign keys from the database : " + e);
			return null;
		}
	}

	/**
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getQualifiedTableName(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	@Override
	public String getQualifiedTableName(String catalog, String schema,
			String table) throws WrapperException
	{
		// Builds e.g. "cat"."sch"."tbl" with quote " and separator "."; a part is skipped when it
		// is null or unsupported, the catalog separator joins catalog to schema and "." joins
		// schema to table.
		StringBuffer sb = new StringBuffer();

		// A catalog is written only when it is supported and not null. With support on and a null
		// catalog, the result starts at the schema, e.g. "sch"."tbl".
		if (supportsCatalog && (catalog != null))
		{
			sb.append(identifierQuoteString);
			sb.append(getEscapedIdentifier(catalog));
			sb.append(identifierQuoteString);
			sb.append(catalogQualifier);
		}
		if (supportsSchema && (schema != null))
		{
			sb.append(identifierQuoteString);
			sb.append(getEscapedIdentifier(schema));
			sb.append(identifierQuoteString);
			sb.append(".");
		}

		sb.append(identifierQuoteString);
		// The table part is always written and goes through getEscapedIdentifier, so the table
		// name must not be null.
		sb.append(getEscapedIdentifier(table));
		sb.append(identifierQuoteString);

		return sb.toString();
	}

	/**
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getQualifiedColumnName(java.lang.String)
	 */
	@Override
	public String getQualifiedColumnName(String columnName)
	{
		// With quote " and no escape configured, column a"b yields "a""b". With an empty quote
		// string it yields a"b unchanged.
		return identifierQuoteString + getEscapedIdentifier(columnName)
				+ identifierQuoteString;
	}

	/**
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getDescription()
	 */
	@Override
	public String getDescription() throws WrapperException
	{
		return null;
	}

	/**
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getStatistics()
	 */
	@Override
	public WrapperStatistics getStatistics() throws WrapperException
	{
		// A new statistics object is built on every call. Nothing is cached here.
		return new JdbcWrapperStatistics(parameters, wrapperConnection, this);
	}

	@Override
	public WrapperResultSet getJoinsStrategy(String strategyKey) throws WrapperException
	{
		return null;
	}

	@Override
	public WrapperResultSet getObjectsStrategy(String strategyKey) throws WrapperException
	{
		return null;
	}
	

	/**
	 * Replaces each occurrence of identifierQuoteString with itself doubled.
	 * If a specific escape character is provided then replace each occurrence
	 * of identifierQuoteString with escapeIdentifierQuoteString.  This applies to
	 * table names, column names.
	 * 
	 * @param identifier string to be preprocessed
	 * @return preprocessed string
	 */
	private String getEscapedIdentifier(String identifier)
	{
		// With quote " and no escape configured, a"b becomes a""b; with escape \ it becomes a\"b;
		// an empty escape string or an empty quote string leaves the identifier unchanged.
		String escapedIdentifier;
		
		if (escapeIdentifierQuoteString == null)
		{	// If there is no escape character then double the closing quotes
			// Pattern.quote makes the quote string match literally, so quote characters such as [
			// or ` are not read as regex syntax.
			escapedIdentifier = identifier.replaceAll(
					Pattern.quote(identifierQuoteString),
					identifierQuoteString + identifierQuoteString);
		}
		else
		{	// Otherwise substitute the closing quote character with an actual escape character
			if (escapeIdentifierQuoteString.length() > 0 && identifierQuoteString.length() > 0)
				escapedIdentifier = identifier.replaceAll(
						Pattern.quote(identifierQuoteString),
						escapeIdentifierQuoteString + identifierQuoteString);
			else
				escapedIdentifier = identifier;
		}
		
		return escapedIdentifier;
	}

	/**
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#supportsCatalog()
	 */
	@Override
	public boolean supportsCatalog() throws WrapperException
	{
	  // Reads the parameters on each call rather than the flag copied at construction.
	  return parameters.getSupportsCatalog();
	}

	/**
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#supportsSchema()
	 */
	@Override
	public boolean supportsSchema() throws WrapperException
	{
	  return parameters.getSupportsSchema();
	}

	/**
	 * This method and the other supports* methods that take function or collation arguments all
	 * pass straight to the DatabaseCapabilities built in the constructor.
	 */
	@Override
	public boolean supportsAnalyticFunctions()
	{
		return databaseCapabilities.supportsAnalyticFunctions();
	}

	@Override
	public boolean supportsCollations(String compCollation, String sortCollation)
	{
		return databaseCapabilities.supportsCollations(compCollation, sortCollation);
	}

	@Override
	public boolean supportsCompCollation(String collation)
	{
		return databaseCapabilities.supportsCompCollation(collation);
	}
	
	@Override
	public boolean supportsFunction(String functionName, int[] functionArgumentTypes)
	{
		return databaseCapabilities.supportsFunction(functionName, functionArgumentTypes);
	}

	@Override
	public boolean supportsLocaleSensitiveFunction(String functionName, int[] functionArgumentTypes, Locale locale)
	{
		return databaseCapabilities.supportsLocaleSensitiveFunction(functionName, functionArgumentTypes, locale);
	}

	@Override
	public boolean supportsSortCollation(String collation)
	{
		return databaseCapabilities.supportsSortCollation(collation);
	}

	@Override
	public boolean supportsTemporaryTables()
	{
		return parameters.getSupportsTemporaryTables();
	}

	@Override
	public String getPingInfo() throws WrapperException
	{
		return wrapperConnection.pingInfo();
	}
	

	@Override
	public SchemasMetaData getSchemasMetadata() throws WrapperException
	{
	  // These locals shadow the fields and are read from the parameters, so this check follows the
	  // current parameter values rather than the copies made at construction.
	  boolean supportsCatalog = parameters.getSupportsCatalog();
	  boolean supportsSchema = parameters.getSupportsSchema();
	  
	  // When catalog and schema are not supported, return null.
	  if (!supportsSchema && !supportsCatalog)
	    return null;
	  
	  return new JdbcSchemasMetaData(parameters, wrapperConnection);
	}

	/**
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getAvailableStrategies(java.util.Locale)
	 */
	@Override
	public WrapperStrategies getAvailableStrategies(Locale locale)
			throws WrapperException
	{
		return null;
	}
	
	/**
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getDefaultCatalog()
	 */
	@Override
	public String getDefaultCatalog()
	{
		return defaultCatalog;
	}
	/**
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getDefaultSchema()
	 * @return the current database user
	 */
	@Override
	public String getDefaultSchema()
	{
		return defaultSchema;
	}
	
	/**
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getTablesMetaData(java.lang.String,
	 * 			java.lang.String)
	 */
	@Override
	public TablesMetaData getTablesMetaData(String catalog, String schema) throws WrapperException
	{
		// Passes null as the table argument, unlike the three-argument overload below, which
		// passes the given table name.
		return new JdbcTablesMetaData(parameters, wrapperConnection, this, catalog, schema, null);
	}
	
	/**
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getTablesMetaData(java.lang.String,
	 * 			java.lang.String, java.lang.String)
	 */
	@Override
	public TablesMetaData getTablesMetaData(String catalog, String schema, String table) throws WrapperException
	{
		return new JdbcTablesMetaData(parameters, wrapperConnection, this, catalog, schema, table);
	}
	
	/**
	 * Checks if the wrapper can query the table passed as parameter.
	 * 
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#containsTable(java.lang.String,
	 * 			java.lang.String, java.lang.String)
	 */
	@Override
	public boolean containsTable(String catalog, String schema, String table) throws WrapperException
	{
		// isEmpty becomes true only when both the requested schema and the configured schema are
		// non-null and differ. For example, schema HR against a configured SALES returns false
		// with no database call, while a null on either side goes on to the lookup.
		boolean isEmpty;
		
		// Ignore table if schema specified is not identical to the configured schema
		if (schema == null)
			isEmpty = false;
		else
		{
			String wdSchema = parameters.getSchema();
			if (wdSchema == null)
				isEmpty = false;
			else
				isEmpty = !schema.equals(wdSchema);
		}
		
		if (isEmpty) {
			return false;
		}

		/* Get a connection from the pool */
		jdbcConnectionPool = wrapperConnection.getConnectionPool();
		// The connection is returned to the pool in the finally block after the result set is
		// closed.
		Connection connection = jdbcConnectionPool.acquire();
		ResultSet tables = null;

		/* Filter on table type */
		Set<String> tableTypes = parameters.getAllowedTableTypes();
	    String[] types = null;
	    // A null set of allowed types leaves types null, which JDBC getTables takes as no filter
	    // on table type.
	    if (tableTypes != null) {
	    	types = new String[tableTypes.size()];
	    	types = tableTypes.toArray(types);
	    }
	    
	    boolean tableExists;
		try
		{
			/* Get meta-data from connection */
			DatabaseMetaData dmd = connection.getMetaData();
			
			// getTables treats the schema and table arguments as search patterns in which _ and %
			// are wildcards, so both are escaped through the connection first. The catalog
			// argument is not a pattern and is passed as given.
			String escapedSchema = wrapperConnection.escapeSearchString(schema);
			String escapedTable  = wrapperConnection.escapeSearchString(table);
			
			tables = dmd.getTables(catalog, escapedSchema, escapedTable, types);
			// Only the first row is checked: any row matching the name and type filter means the
			// table exists.
			tableExists = tables.next();
		}
		catch (SQLException e)
		{
			jdbcConnectionPool.releaseOnError(connection, e);
			throw JdbcWrapperExceptionHelper.reportedSQLException(e);
		}
		finally
	    {
			// close the resultSet
	    	try {
	    		// Close failures are swallowed so they cannot replace the lookup result or an
	    		// exception already thrown.
	    		if(tables!= null) { tables.close(); tables = null; }
	    	} catch (SQLException e) {
	    		//nothing relevant to do
	    	}
		
	    	// release the connection
		    if(connection != null) {
		    	jdbcConnectionPool.release(connection);
		    	connection = null;
		    }
	    }
		
		return tableExists;
	}
	@Override
	public boolean allowsTemporaryTableQueries()
	{
		return parameters.getEnableTemporaryTableQueries();
	}
	/*
	 *  (non-Javadoc)
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#allowsUpdateQueries()
	 */
	@Override
	public boolean allowsUpdateQueries()
	{
		return parameters.getEnableUpdateQueries();
	}

	@Override
	public int getMaxValuesInInClause()
	{
		return parameters.getMaxValuesInInClause();
	}

	@Override
	public int getMaxLevelOfFunctionNesting()
	{
		return parameters.getMaxLevelOfFunctionNesting();
	}

	@Override
	public int getSemiJoinMaxQueries()
	{
		return parameters.getSemiJoinMaxQueries();
	}

	@Override
	public int getSemiJoinTempTableMinCardinality()
	{
		return parameters.getSemiJoinTempTableMinCardinality();
	}

	@Override
	public int getSemiJoinTempTableMaxCardinality()
	{
		return parameters.getSemiJoinTempTableMaxCardinality();
	}

	@Override
	public String getSemiJoinExecutionStrategies() {
		return parameters.getSemiJoinExecutionStrategies();
	}
}
