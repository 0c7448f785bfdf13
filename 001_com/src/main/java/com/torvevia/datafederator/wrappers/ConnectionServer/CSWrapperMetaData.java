/*
 * Serves the metadata and capability view of a data source reached through a connection-server
 * environment: tables, keys, schemas, default catalog and schema, and identifier quoting. Each
 * lookup opens a fresh Dictionary from the shared factory, connect string and properties. Lookups
 * that return a result object (columns, keys, tables, schemas) hand their open dictionary to that
 * object, while internal probes close theirs before returning. The constructor resolves the
 * catalog separator, default qualifier and owner, job parameters and identifier quote string once,
 * and the name-building methods then reuse those cached values. Function and collation questions
 * go to a DatabaseCapabilities built from the connection's translation file; the remaining flags
 * come straight from the configuration.
 */
package com.torvevia.datafederator.wrappers.ConnectionServer;

import com.torvevia.connectionserver.DbParameterSet;
import com.torvevia.connectionserver.Dictionary;
import com.torvevia.connectionserver.DictionaryFactory;
import com.torvevia.connectionserver.DictionaryPropertySet;
import com.torvevia.connectionserver.Environment;
import com.torvevia.connectionserver.Job;
import com.torvevia.connectionserver.JobFactory;
import com.torvevia.connectionserver.JobPropertySet;
import com.torvevia.connectionserver.OwnerType;
import com.torvevia.connectionserver.QualifierSet;
import com.torvevia.connectionserver.QualifierType;
import com.torvevia.connectionserver.ResultSet;
import com.torvevia.connectionserver.Table;
import com.torvevia.connectionserver.TableSet;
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
import com.sap.connectivity.foundation.api.CSException;
import com.sap.tracelog.TraceLog;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 *
 * CS Data Source Meta Data.
 *
 */
class CSWrapperMetaData implements WrapperMetaData
{
	public CSWrapperMetaData(CSWrapperConnection wrapperConnection,
					  CSWrapperParameters configuration,
					  Environment environment,
					  String connectString,
					  DictionaryPropertySet properties,
					  JobPropertySet jobProperties) throws WrapperException
	{
		// Order matters here: factory, connectString, configuration and properties must be
		// assigned before getCatalogSeparator and setQualifierOwner run, because both open a
		// dictionary through createDictionary, which reads those fields.
		try {
			this.wrapperConnection = wrapperConnection;
			this.configuration = configuration;
			// The same environment object is later cast to JobFactory in createJob, so it must
			// implement both factory types for jobs to be created.
			factory = (DictionaryFactory) environment;
			this.connectString = connectString;
			this.properties = properties;
			this.jobProperties = jobProperties;
			// The field is still null at this point, so this call queries the source and caches
			// the result; if the property lookup fails with a CSWrapperException, "." is cached
			// instead.
			catalogSeparator = getCatalogSeparator();
			setQualifierOwner();
			prm = environment.JobProfile(configuration.getNetworkLayer(), configuration.getDbms()).DbParameters();
			escapeIdentifierQuoteString = configuration.getEscapeIdentifierQuoteString();
			// Must run after escapeIdentifierQuoteString is set only for getEscapedIdentifier's
			// later use; unlike the separator, a failure here propagates and aborts construction.
			identifierQuoteString = getIdentifierQuoteString();
		}
		catch (CSException e) {
			throw CSWrapperException.reportedCSException(e);
		}
		// The translator feeds DatabaseCapabilities together with the two collation-compatibility
		// flags, and every supports* function or collation query below is answered by that object.
		Translator functionTranslator = TranslationManager.getTranslator(wrapperConnection.getBootstrapContext(),wrapperConnection.getTranslationFile());
		databaseCapabilities = new DatabaseCapabilities(functionTranslator, configuration.getCompCollationCompatible(), configuration.getSortCollationCompatible());
	}

	/**
	 * Job-profile database parameters for the configured network layer and DBMS, fetched once in
	 * the constructor.
	 */
	DbParameterSet getPRM()
	{
		return prm;
	}

	/**
	 * Every call opens a new dictionary that the caller owns and must close, either directly or by
	 * passing it to a metadata object that closes it later.
	 */
	Dictionary createDictionary() throws WrapperException
	{
		try {
			return (Dictionary) factory.CreateDictionary(
					connectString,
					configuration.getNetworkLayer(),
					configuration.getDbms(),
					properties);
		}
		catch (CSException e) {
			throw CSWrapperException.reportedCSException(e);
		}
	}

	/**
	 * Mirrors createDictionary but uses the job properties and treats the factory as a JobFactory.
	 */
	Job createJob() throws WrapperException
	{
		try {
			return (Job) ((JobFactory) factory).CreateJob(
					connectString,
					configuration.getNetworkLayer(),
					configuration.getDbms(),
					jobProperties);
		}
		catch (CSException e) {
			throw CSWrapperException.reportedCSException(e);
		}
	}

	public String getDescription() throws WrapperException
	{
		return null;
	}

	/**
	 * Emits one self-closing element with an attribute per entry, in the map's iteration order.
	 * For example, {a=1, b=x} gives <Capabilities a="1" b="x" />, and an empty map gives
	 * <Capabilities />.
	 */
	private String getXMLCapabilities(Map<String, String> capabilities){
		StringBuffer sb = new StringBuffer();
		sb.append("<Capabilities ");

		Iterator<Map.Entry<String, String>> it = capabilities.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			String capabilityName = entry.getKey();
			String capabilityValue = entry.getValue();
			sb.append(capabilityName);
			sb.append("=\"");
			sb.append(capabilityValue);
			sb.append("\" ");
		}
		sb.append("/>");

		String xmlCapabilities = sb.toString();
		TraceLog.XS("Customed xml Capabilities: " + xmlCapabilities);
		return xmlCapabilities;
	}

	public String getCapabilities() throws WrapperException
	{
		return getXMLCapabilities(configuration.getCapabilities());
	}

	public ColumnsMetaData getColumnsMetaData(String catalog, String schema, String table)
		throws WrapperException
	{
		// The guard skips building the concatenated message when this trace level is off.
		if(TraceLog.S.wouldTrace()) {
			TraceLog.S("Getting columns for " + catalog + "." + schema + "." + table);
		}

		// On success the dictionary is owned by CSColumnsMetaData; it is closed here only when a
		// WrapperException interrupts construction.
		Dictionary dictionary = null;
		Table tableDescriptor = null;
		try {
			dictionary = createDictionary();
			tableDescriptor = getTableDescriptor(catalog, schema, table);
			return new CSColumnsMetaData(dictionary, configuration, tableDescriptor);
		}
		catch (WrapperException e) {
			if (dictionary != null)
				dictionary.close();
			throw e;
		}
	}

	public Keys getKeys(String catalog, String schema, String table) throws WrapperException
	{
		// Configured key ignoring reports no keys at all, without opening a dictionary.
		if (configuration.getIgnoreKeys() == true) {
			return null;
		}

		Dictionary dictionary = null;
		Keys primaryKeys = null;
		try {
			dictionary = createDictionary();
			// When the source reports no primary-key support, the dictionary is closed at once,
			// because nothing else will hold it, and null is returned.
			if (dictionary.Properties().getBooleanProperty("PRIMARYKEY_AVAILABLE")) {
				Table tableDescriptor = getTableDescriptor(catalog, schema, table);
				// On the Sybase CTL layer, views report no keys. isSybaseAseView opens and closes
				// its own second dictionary for the check.
				if(configuration.getNetworkLayer().equals(SYBASE_ASE_NETWORKLAYER) && isSybaseAseView(tableDescriptor)) {
					return null;
				}

				ResultSet results = dictionary.PrimaryKey(tableDescriptor);
				// The key object keeps both the dictionary and its result set, so closing them is
				// left to it.
				primaryKeys = new CSPrimaryKeys(dictionary, results);
			}
			else {
				dictionary.close();
			}
			return primaryKeys;
		}
		catch (CSException e) {
			if (dictionary != null) {
				dictionary.close();
			}
			TraceLog.S("CSWrapper-->" + "CSException " + e.getMessage());
			throw CSWrapperException.reportedCSException(e);
		}
	}

	public ForeignKeys getForeignKeys(String catalog, String schema, String table)
		throws WrapperException
	{
		if (configuration.getIgnoreKeys() == true) {
			return null;
		}

		Dictionary dictionary = null;
		ForeignKeys foreignKeys = null;

		try {
			dictionary = createDictionary();
			// Same flow as getKeys, gated on the source's foreign-key support property.
			if (dictionary.Properties().getBooleanProperty("FOREIGNKEYS_AVAILABLE")) {
				Table tableDescriptor = getTableDescriptor(catalog, schema, table);
				if(configuration.getNetworkLayer().equals(SYBASE_ASE_NETWORKLAYER) && isSybaseAseView(tableDescriptor)) {
					return null;
				}

				ResultSet results = dictionary.ForeignKeys(tableDescriptor);
				// Unlike primary keys, this object also receives the configuration and this
				// metadata instance.
				foreignKeys = new CSForeignKeys(dictionary, results, configuration, this);
			}
			else {
				dictionary.close();
			}
			return foreignKeys;
		}
		catch (CSException e) {
			if (dictionary != null) {
				dictionary.close();
			}
			TraceLog.S("CSWrapper-->" + "CSException " + e.getMessage());
			throw CSWrapperException.reportedCSException(e);
		}
	}

	/**
	 * Returns true when listing VIEW-type objects with the descriptor's owner and name yields at
	 * least one row; the catalog is not used as a filter.
	 */
	private boolean isSybaseAseView(Table tableDescriptor) throws WrapperException {
		Dictionary dictionary = null;
		TableSet tableSet = null;
		boolean bView = false;

		try {
			dictionary = createDictionary();

			Vector<String> types = new Vector<String>();
			types.add(new String("VIEW"));
			// The name is used as a pattern in which "_" matches any character. Bracketing each
			// underscore makes it literal, so "A_B" becomes "A[_]B" and does not match "AXB".
			tableSet = dictionary.Tables(null, tableDescriptor.Owner(), tableDescriptor.Name().replaceAll("_", "[_]"), types);
			Iterator<Table> it = tableSet.iterator();
			if(it.hasNext()){
				bView = true;
			}

			tableSet.close();
			dictionary.close();

			return bView;
		}
		catch (CSException e) {
			if (dictionary != null) {
				dictionary.close();
			}
			TraceLog.S("CSWrapper-->" + "CSException " + e.getMessage());
			throw CSWrapperException.reportedCSException(e);
		}
	}

	/**
	 * Opens a dictionary only to read one string property; the finally block closes it on both the
	 * success and failure paths.
	 */
	private String getProperty(String propertyName) throws WrapperException
	{
		Dictionary dictionary = null;
		try {
			dictionary = createDictionary();
			return dictionary.Properties().getStringProperty(propertyName);
		}
		catch (CSException e) {
			throw CSWrapperException.reportedCSException(e);
		}
		finally {
			if (dictionary != null) {
				dictionary.close();
			}
		}
	}

	/**
	 * Lazily cached: only the first call queries the source. Any CSWrapperException falls back to
	 * DEFAULT_CATALOG_SEPARATOR rather than propagating.
	 */
	private String getCatalogSeparator() throws WrapperException
	{
		if (catalogSeparator == null) {
			try {
				catalogSeparator = getProperty("CATALOG_SEPARATOR");
			}
			catch (CSWrapperException e) {
				catalogSeparator = DEFAULT_CATALOG_SEPARATOR;
			}
		}
		return catalogSeparator;
	}

	private String getIdentifierQuoteString() throws WrapperException
	{
		if (identifierQuoteString == null) {
			identifierQuoteString = getProperty("IDENTIFIER_QUOTE_STRING");
			// A single space means the source does not quote identifiers, so it is replaced by ""
			// and qualified names are built without quotes.
			if (identifierQuoteString.equals(" ")) {
				identifierQuoteString = "";
			}
		}
		return identifierQuoteString;
	}

	/**
	 * Fills the values returned by getDefaultCatalog and getDefaultSchema, leaving each null when
	 * the configuration says catalogs or schemas are unsupported.
	 */
	private void setQualifierOwner() throws WrapperException
	{
		Dictionary dictionary = null;
		try {
			dictionary = createDictionary();
			if (configuration.getSupportsCatalog() == true) {
				currentQualifier = dictionary.CurrentQualifier().toString();
				// Must follow the assignment above, because validateQualifier compares the listed
				// qualifiers against currentQualifier.
				validateQualifier();
			}
			else {
				currentQualifier = null;
			}
			if (configuration.getSupportsSchema() == true) {
				currentOwner = dictionary.CurrentOwner().toString();
			}
			else {
				currentOwner = null;
			}
		}
		catch (CSException e) {
			throw CSWrapperException.reportedCSException(e);
		}
		finally {
			if (dictionary != null) {
				dictionary.close();
			}
		}
	}

	/**
	 * Aligns the current qualifier's letter case with the source's qualifier list. An exact match
	 * returns at once; otherwise the last case-insensitive match wins, e.g. current "sales" with a
	 * listed "SALES" becomes "SALES". With no match, the value is left unchanged.
	 */
	private void validateQualifier() throws WrapperException
	{
		Dictionary dictionary = null;
		String temporaryQualifier = null;
		try {
			dictionary = createDictionary();
			QualifierSet qualifiers = dictionary.Qualifiers();
			Iterator<QualifierType> i = qualifiers.iterator();
			while (i.hasNext()) {
				QualifierType qualifierType = i.next();
				String qualifier = qualifierType.toString();
				if (qualifier.equals(currentQualifier)) {
					return;
				}
				else if (qualifier.equalsIgnoreCase(currentQualifier)) {
					temporaryQualifier = qualifier;
				}
			}
			if (temporaryQualifier != null) {
				currentQualifier = temporaryQualifier;
			}
		}
		catch (CSException e) {
			throw CSWrapperException.reportedCSException(e);
		}
		finally {
			if (dictionary != null) {
				dictionary.close();
			}
		}
	}

	/**
	 * A null catalog or schema becomes an empty string, not null (containsTable instead passes
	 * nulls through). The table name is used as given.
	 */
	Table getTableDescriptor(String catalog, String schema, String table)
		throws WrapperException
	{
		String qualifier;
		if (catalog == null) {
			qualifier = "";
		}
		else {
			qualifier = catalog;
		}
		String owner;
		if (schema == null) {
			owner = "";
		}
		else {
			owner = schema;
		}
		return Table.getInstance(QualifierType.getInstance(qualifier), OwnerType.getInstance(owner), table);
	}

	/**
	 * Example with quote string ", separator ".", catalog and schema supported, and inputs c, s,
	 * t: the result is "c"."s"."t". A null or empty catalog or schema is omitted entirely. Only
	 * the table name is escaped.
	 */
	public String getQualifiedTableName(String catalog, String schema, String table)
		throws WrapperException
	{

		StringBuffer sb = new StringBuffer();
		// Shadows the field; it returns the same value cached in the constructor.
		String catalogSeparator = getCatalogSeparator();
		String dbms = configuration.getDbms();

		if (configuration.getSupportsCatalog() == true && catalog != null && catalog.length() > 0) {
			sb.append(identifierQuoteString);
			sb.append(catalog);
			sb.append(identifierQuoteString);
			sb.append(catalogSeparator);
		}
		if (configuration.getSupportsSchema() == true && schema != null && schema.length() > 0) {
			sb.append(identifierQuoteString);

			// For DBMS names starting with the Informix prefix, the schema also gets literal
			// double quotes inside the configured quotes, so it is double-quoted even when the
			// quote string is empty.
			if (dbms.startsWith(INFORMIX_IDS))
				sb.append("\"");

			sb.append(schema);

			if (dbms.startsWith(INFORMIX_IDS))
				sb.append("\"");

			sb.append(identifierQuoteString);
			sb.append(".");
		}
		sb.append(identifierQuoteString);
		sb.append(getEscapedIdentifier(table));
		sb.append(identifierQuoteString);
		return sb.toString();
	}

	public WrapperStatistics getStatistics() throws WrapperException
	{
		return new CSWrapperStatistics(configuration, this);
	}

	public String getQualifiedColumnName(String columnName) throws WrapperException
	{
		// Column names get the same quoting and escaping as table names.
		return identifierQuoteString + getEscapedIdentifier(columnName) + identifierQuoteString;
	}

	// Quote strings are matched and inserted literally, not as regular expressions
	private String getEscapedIdentifier(String identifier)
	{
		// With no escape string configured, embedded quotes are doubled: a"b becomes a""b. With
		// escape \ and quote ", a"b becomes a\"b. If either string is empty, the identifier is
		// returned unchanged.
		String escapedIdentifier;
		if (escapeIdentifierQuoteString == null) {
			escapedIdentifier = identifier.replace(identifierQuoteString, identifierQuoteString + identifierQuoteString);
		}
		else if (escapeIdentifierQuoteString.length() > 0 && identifierQuoteString.length() > 0) {
			escapedIdentifier = identifier.replace(identifierQuoteString, escapeIdentifierQuoteString + identifierQuoteString);
		}
		else {
			escapedIdentifier = identifier;
		}
		return escapedIdentifier;
	}

	public WrapperResultSet getJoinsStrategy(String strategyKey) throws WrapperException
	{
		return null;
	}

	public WrapperResultSet getObjectsStrategy(String strategyKey) throws WrapperException
	{
		return null;
	}

	public boolean supportsCatalog() throws WrapperException
	{
		return configuration.getSupportsCatalog();
	}

	public boolean supportsSchema() throws WrapperException
	{
		return configuration.getSupportsSchema();
	}

	public boolean supportsAnalyticFunctions()
	{
		return databaseCapabilities.supportsAnalyticFunctions();
	}

	public boolean supportsCollations(String compCollation, String sortCollation)
	{
		return databaseCapabilities.supportsCollations(compCollation, sortCollation);
	}

	public boolean supportsCompCollation(String collation)
	{
		return databaseCapabilities.supportsCompCollation(collation);
	}

	public boolean supportsFunction(String functionName, int[] functionArgumentTypes)
	{
		return databaseCapabilities.supportsFunction(functionName, functionArgumentTypes);
	}

	public boolean supportsLocaleSensitiveFunction(String functionName, int[] functionArgumentTypes, Locale locale)
	{
		return databaseCapabilities.supportsLocaleSensitiveFunction(functionName, functionArgumentTypes, locale);
	}

	public boolean supportsSortCollation(String collation)
	{
		return databaseCapabilities.supportsSortCollation(collation);
	}

	public boolean supportsTemporaryTables()
	{
		return configuration.getSupportsTemporaryTables();
	}

	public String getPingInfo() throws WrapperException
	{
		return wrapperConnection.pingInfo();
	}

	/**
	 * Returns null when neither catalogs nor schemas are supported; otherwise the new dictionary
	 * is handed to CSSchemasMetaData.
	 */
	public SchemasMetaData getSchemasMetadata() throws WrapperException
	{
		boolean supportsCatalog = configuration.getSupportsCatalog();
		boolean supportsSchema = configuration.getSupportsSchema();
		if (supportsSchema || supportsCatalog) {
			return new CSSchemasMetaData(createDictionary(), configuration);
		}
		return null;
	}

	public WrapperStrategies getAvailableStrategies(Locale locale) throws WrapperException {
		return null;
	}

	public String getDefaultCatalog()
	{
		return currentQualifier;
	}

	public String getDefaultSchema()
	{
		return currentOwner;
	}

	/**
	 * Passes null as the table name, so the listing is not limited to one table.
	 */
	public TablesMetaData getTablesMetaData(String catalog, String schema) throws WrapperException
	{
		return new CSTablesMetaData(this.createDictionary(), configuration, catalog, schema, null);
	}

	public TablesMetaData getTablesMetaData(String catalog, String schema, String table) throws WrapperException
	{
		return new CSTablesMetaData(this.createDictionary(), configuration, catalog, schema, table);

	}

	/**
	 * <code>containsTable</code> - Checks if a table exists within a particular
	 * database.
	 *
	 * @param catalog is the catalog name where the table is contained
	 * @param schema is the schema name where the table is contained
	 * @param table is the name of the table to search for
	 * @return <code>true</code> if the table is in the database, <code>false</code> otherwise
	 * @exception CSWrapperException if an error occurs
	 */
	public boolean containsTable(String catalog, String schema, String table) throws WrapperException
	{
		// The dictionary is opened before the try block, so a failure here leaves nothing to
		// close.
		Dictionary dictionary = createDictionary();
		String qualifier = catalog;
		String owner = schema;
		String tableName = table;
		// Only the configured allowed table types count as a match.
		Set<String> tableTypes = configuration.getAllowedTableTypes();
		TableSet tables = null;
		boolean tableExists;
		Iterator<Table> tableIter;

		try {
			QualifierType csQualifier;

			if(qualifier != null) {
				csQualifier = QualifierType.getInstance(qualifier);
			}
			else {
				csQualifier = null;
			}

			OwnerType csOwner;
			if(owner != null) {
				csOwner = OwnerType.getInstance(owner);
			}
			else {
				csOwner = null;
			}

			tables = dictionary.Tables(csQualifier, csOwner, tableName, tableTypes);
			tableIter = tables.iterator();
			// The table exists when the listing returns at least one row.
			tableExists = tableIter.hasNext();
		}
		catch (CSException e) {
			TraceLog.S(e, "CSException");
			throw CSWrapperException.reportedCSException(e);
		}
		finally {
			if ((dictionary != null)) {
				// A failure closing the table set is swallowed so that the dictionary is still
				// closed.
				try {
					if(tables != null) {
						tables.close();}
				}
				catch (CSException e) {
				}

				dictionary.close();
			}

			tableIter = null;
			tables = null;
			dictionary = null;
		}

		return tableExists;
	}

	public boolean allowsTemporaryTableQueries()
	{
		return configuration.getEnableTemporaryTableQueries();
	}

	public boolean allowsUpdateQueries()
	{
		return configuration.getEnableUpdateQueries();
	}

	public int getMaxValuesInInClause()
	{
		return configuration.getMaxValuesInInClause();
	}

	public int getMaxLevelOfFunctionNesting()
	{
		return configuration.getMaxLevelOfFunctionNesting();
	}

	public int getSemiJoinMaxQueries()
	{
		return configuration.getSemiJoinMaxQueries();
	}

	public int getSemiJoinTempTableMinCardinality()
	{
		return configuration.getSemiJoinTempTableMinCardinality();
	}

	public int getSemiJoinTempTableMaxCardinality()
	{
		return configuration.getSemiJoinTempTableMaxCardinality();
	}

	public String getSemiJoinExecutionStrategies()
	{
		return configuration.getSemiJoinExecutionStrategies();
	}

	// DSL Network Layer Prefix
	private static final String SYBASE_ASE_NETWORKLAYER = "Sybase CTL";
	/**
	 * Matched as a prefix of the configured DBMS name in getQualifiedTableName.
	 */
	private static final String INFORMIX_IDS = "Informix Dynamic";
	// Separators and Separator Keys
	private static final String DEFAULT_CATALOG_SEPARATOR = ".";
	private static final String DEFAULT_SCHEMA_SEPARATOR = ".";

	/**
	 * Source of DBMS, network layer, feature flags and limits, most of which the getters below
	 * return as they are.
	 */
	private CSWrapperParameters configuration;
	private String connectString;
	/**
	 * Null until the constructor's first getCatalogSeparator call fills it.
	 */
	private String catalogSeparator = null;
	private String identifierQuoteString = null;
	/**
	 * Null means embedded quotes are escaped by doubling them; see getEscapedIdentifier.
	 */
	private String escapeIdentifierQuoteString;

	private DbParameterSet prm = null;

	private DictionaryFactory factory = null;
	private DictionaryPropertySet properties = null;
	private JobPropertySet jobProperties = null;

	private CSWrapperConnection wrapperConnection;

	private DatabaseCapabilities databaseCapabilities;

	/**
	 * Default catalog and schema captured once in setQualifierOwner; null when the corresponding
	 * feature is unsupported.
	 */
	private String currentQualifier;
	private String currentOwner;
}
