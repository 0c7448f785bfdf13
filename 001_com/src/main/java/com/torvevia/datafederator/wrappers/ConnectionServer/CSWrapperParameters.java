/*
 * Turns a wrapper's info-node attributes and custom properties into one set of connection and
 * pushdown settings for the connection-server wrapper. The constructor first requires the dbms and
 * networkLayer attributes and maps them to a database code. That code selects the per-database
 * default properties, which the properties helper needs, so this order must be kept. Connection
 * values such as credentials, catalog, schema, SAP and EBS fields come from the info node, while
 * tuning values come from the properties helper; the SQL dialect, capabilities map and allowed
 * table types are then derived from both. After construction the getters return the stored values,
 * and createWrapperPropertyInfo describes the configurable properties for the same database code.
 */
package com.torvevia.datafederator.wrappers.ConnectionServer;

import com.torvevia.connectionserver.ConnectionServer.ImplementationID;
import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.SQLDialect;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperPropertyInfo;
import com.torvevia.datafederator.wrappers.Common.Databases.ConfigurationManager;
import com.torvevia.datafederator.wrappers.Common.Databases.DatabaseHelper;
import com.torvevia.datafederator.wrappers.Common.InfoNodeHelper;
import com.torvevia.datafederator.wrappers.Common.InvalidParameterException;
import com.torvevia.datafederator.wrappers.Common.SemiJoinStrategyValueChecker;
import com.torvevia.datafederator.wrappers.Common.UndefinedParameterException;
import com.torvevia.datafederator.wrappers.Common.WrapperPropertiesHelper;
import com.torvevia.datafederator.wrappers.Common.WrapperPropertyInfoBuilder;
import com.torvevia.datafederator.wrappers.Common.dialect.GreenplumDialect;
import com.torvevia.datafederator.wrappers.Common.dialect.HanaSQLDialect;
import com.torvevia.datafederator.wrappers.Common.dialect.HiveDialect;
import com.torvevia.datafederator.wrappers.Common.dialect.InformixIDSDialect;
import com.torvevia.datafederator.wrappers.Common.dialect.JDBC3Dialect;
import com.torvevia.datafederator.wrappers.Common.dialect.MaxDBDialect;
import com.torvevia.datafederator.wrappers.Common.dialect.OracleDialect;
import com.torvevia.datafederator.wrappers.Common.dialect.PostgreSQLDialect;
import com.torvevia.datafederator.wrappers.Common.dialect.SQL92Dialect;
import com.torvevia.datafederator.wrappers.Common.dialect.SQL99Dialect;
import com.torvevia.datafederator.wrappers.Common.dialect.SQLServerDialect;
import com.torvevia.datafederator.wrappers.Common.dialect.TeradataDialect;
import com.torvevia.datafederator.wrappers.PrintableEncrypt;
import com.sap.tracelog.TraceLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Holds the settings of one wrapper instance. Every field is filled once by the constructor;
 * getImplementation is the only method that also writes a field (implementationID) after
 * construction.
 */
final class CSWrapperParameters {

  /**
   * Authentication mode <b>configuredIdentity</b>
   */
  public static final int CONFIGURED_IDENTITY = 0;
  /**
   * Authentication mode <b>callerImpersonation</b>
   */
  public static final int CALLER_IMPERSONATION = 1;
  /**
   * Authentication mode <b>principalMapping</b>
   */
  public static final int PRINCIPAL_MAPPING = 2;

  /**
   * Reads and validates every setting, in an order that matters: dbms and networkLayer, then the
   * database code, then the default properties, then the two helpers, then the values that depend
   * on them. Missing or unsupported dbms/networkLayer throws before any helper exists; helper type
   * errors (InvalidParameterException) are rethrown as CSWrapperException.invalidParameter.
   */
  CSWrapperParameters(InfoNode wrapperInfo, Properties customProperties)
      throws WrapperException {
    // Fills the shared static defaults map before buildCapabilities copies from it below; each
    // construction puts the same key and value again, so repeated instances leave the map
    // unchanged.
    DEFAULT_CAPABILITIES.put("fullSQL", "true");
    // Starts from false so the field has a known value before the try block; it is overwritten
    // from the properties further down.
    ignoreKeys = false;
    this.customProperties = customProperties;

    // Read text properties
    dbms = wrapperInfo.getAttributeValue(PROPERTY_DBMS);
    // Both attributes are read raw, without the helper, because the helper cannot be built until
    // the database code is known.
    networkLayer = wrapperInfo.getAttributeValue(PROPERTY_NETWORKLAYER);

    // Get database code
    if (dbms == null) {
      // A null dbms is rejected before the database code lookup, which needs both attribute
      // values.
      throw CSWrapperException.undefinedParameter(PROPERTY_DBMS);
    }
    if (networkLayer == null) {
      throw CSWrapperException.undefinedParameter(PROPERTY_NETWORKLAYER);
    }
    // The pair (networkLayer, dbms) selects one database code, which drives the default properties
    // here and the property descriptors in createWrapperPropertyInfo.
    databaseCode = CSHelper.getDatabaseCode(networkLayer, dbms);
    // -1 is the "no match" result of the lookup; the pair is reported back in the
    // unsupported-datasource error.
    if (databaseCode == -1) {
      throw CSWrapperException.unsupportedDatasource(networkLayer, dbms);
    }
    // Default property values associated to the (networkLayer, dbms) couple

    defaultProperties = ConfigurationManager.getConfiguration(databaseCode).getProperties();
    // Reads typed values from the info node attributes; every getX call below passes the value to
    // use when the attribute is absent.
    infoNodeHelper = new InfoNodeHelper(wrapperInfo);
    // Reads tuning values from the custom properties together with the per-database defaults
    // loaded just above.
    propertiesHelper = new WrapperPropertiesHelper(customProperties, defaultProperties);
    List<String> tableTypes;
    try {
      // The array order gives the index: configuredIdentity is 0, callerImpersonation 1,
      // principalMapping 2, matching the three public constants; when the attribute is absent the
      // index is CONFIGURED_IDENTITY.
      int index = infoNodeHelper.getEnumIndex("AuthenticationMode", new String[] {
          "configuredIdentity", "callerImpersonation", "principalMapping" },
          CONFIGURED_IDENTITY);
      // Copies the index into the field only for the three known modes, so authenticationMode
      // always holds 0, 1 or 2.
      switch (index) {
      case CONFIGURED_IDENTITY:
        authenticationMode = CONFIGURED_IDENTITY;
        break;
      case CALLER_IMPERSONATION:
        authenticationMode = CALLER_IMPERSONATION;
        break;
      case PRINCIPAL_MAPPING:
        authenticationMode = PRINCIPAL_MAPPING;
        break;
      // Any other index falls back to configured identity instead of failing.
      default:
        authenticationMode = CONFIGURED_IDENTITY;
      }
      // Read other properties
      loginDomain = infoNodeHelper.getString("LoginDomain", null);
      // connectString, paramString and loginDomain default to null, while user and ebs_user
      // default to an empty string, so callers see null only for the first group.
      connectString = infoNodeHelper.getString("connectString", null);
      paramString = infoNodeHelper.getString("paramString", null);
      username = infoNodeHelper.getString("user", "");
      ebsUser = infoNodeHelper.getString("ebs_user", "");

      // One flag governs both password and ebs_password; there is no separate flag for the EBS
      // password.
      boolean passwordEncrypted = infoNodeHelper.getBoolean("isPasswordEncrypted", false);
      password = infoNodeHelper.getString("password", "");
      ebsPassword = infoNodeHelper.getString("ebs_password", "");
      serviceRootURI = infoNodeHelper.getString("service_root_uri", "");

      // Decryption runs only when the flag is set and the value is non-empty, so an empty password
      // stays empty. If PrintableEncrypt.decrypt throws IllegalArgumentException, the field keeps
      // the value as read and only a trace line is written.
      if (passwordEncrypted && !(password.length() == 0)) {
        TraceLog.S("Password is encrypted");
        try {
          password = PrintableEncrypt.decrypt(password);
        } catch (IllegalArgumentException iae) {
          TraceLog.S("Invalid encrypted password");
        }
      }
      // Same rule as the main password: with the flag set, a non-empty ebs_password is decrypted,
      // and on IllegalArgumentException it keeps the text as read.
      if (passwordEncrypted && !(ebsPassword.length() == 0)) {
        TraceLog.S("Password is encrypted");
        try {
          ebsPassword = PrintableEncrypt.decrypt(ebsPassword);
        } catch (IllegalArgumentException iae) {
          TraceLog.S("Invalid encrypted password");
        }
      }
      // dataSource and informixServer default to null while database defaults to an empty string.
      datasource = infoNodeHelper.getString("dataSource", null);
      database = infoNodeHelper.getString("database", "");
      informixServer = infoNodeHelper.getString("informixServer", null);

      ebsLanguage = infoNodeHelper.getString("ebs_language", null);
      ebsApp = infoNodeHelper.getString("ebs_app", null);
      ebsSecgrp = infoNodeHelper.getString("ebs_secgrp", null);
      ebsResponsibility = infoNodeHelper.getString("ebs_responsibility", null);

      schemaDefinition = infoNodeHelper.getString("schema_Definition", null);
      schemaFile = infoNodeHelper.getString("schema_File", null);

      sapSystemNumber = infoNodeHelper.getString("systemNumber", null);
      sapSystemID = infoNodeHelper.getString("systemID", null);
      sapClient = infoNodeHelper.getString("client", null);
      sapLanguage = infoNodeHelper.getString("language", null);
      sapSaveLanguage = infoNodeHelper.getString("saveLanguage", null);
      sapProjectSelectField = infoNodeHelper.getString("projectSelectField", null);
      sapPhysicalConnection = infoNodeHelper.getString("physicalConnection", null);
      // The attribute key "functionGroupe" is used as it stands. The three SAP function fields
      // default to "%" instead of null, so a getter returns "%" when the attribute is absent.
      sapFunctionGroup = infoNodeHelper.getString("functionGroupe", "%");
      sapFunctionName = infoNodeHelper.getString("functionName", "%");
      abapInputTableParam = infoNodeHelper.getString("inputTableParam", "%");

      catalog = infoNodeHelper.getString("catalog", null);
      // An empty catalog is stored as null, so getCatalog never returns an empty string; the same
      // is done for schema just below.
      if (catalog != null && catalog.equals("")) {
        catalog = null;
      }
      schema = infoNodeHelper.getString("schema", null);
      if (schema != null && schema.equals("")) {
        schema = null;
      }
      // Kept in a local because the set of allowed table types is built after the try block by
      // getAllowedTableTypes.
      tableTypes = infoNodeHelper.getList("tableTypes", null);
      translationFile = infoNodeHelper.getString("translationFile", null);
      // The fetch size comes from the info node, not from the properties helper, and defaults to
      // 0.
      defaultFetchSize = infoNodeHelper.getInt("defaultFetchSize", PROPERTY_DEFAULT_FETCH_SIZE);
      // This switch has no named default constant; true is passed directly, and
      // createWrapperPropertyInfo publishes the same literal.
      enableArrayFetchSizeOptimization = propertiesHelper.getBoolean(
          PROPERTY_NAME_ENABLE_ARRAY_FETCH_SIZE_OPTIMIZATION, true);
      arrayFetchBufferSize = propertiesHelper.getInt(PROPERTY_NAME_ARRAY_FETCH_BUFFER_SIZE,
          PROPERTY_DEFAULT_ARRAY_FETCH_BUFFER_SIZE);
      setQuotedIdentifier = propertiesHelper.getBoolean(PROPERTY_NAME_QUOTED_IDENTIFIER,
          PROPERTY_DEFAULT_QUOTED_IDENTIFIER);
      // getInteger is used here with a null default, unlike the getInt calls around it, so the
      // field is an Integer.
      maxConnectionIdleTime = propertiesHelper.getInteger(PROPERTY_NAME_CONNECTION_IDLE_TIME,
          PROPERTY_DEFAULT_CONNECTION_IDLE_TIME);
      enableUpdateQueries = propertiesHelper.getBoolean(PROPERTY_NAME_ENABLE_UPDATE_QUERIES,
          PROPERTY_DEFAULT_ENABLE_UPDATE_QUERIES);
      enableTemporaryTableQueries = propertiesHelper.getBoolean(
          PROPERTY_NAME_ENABLE_TEMPORARY_TABLE_QUERIES,
          PROPERTY_DEFAULT_ENABLE_TEMPORARY_TABLE_QUERIES);
      supportsBoolean = propertiesHelper.getBoolean(PROPERTY_NAME_SUPPORTS_BOOLEAN,
          PROPERTY_DEFAULT_SUPPORTS_BOOLEAN);
      useIndexInOrderBy = propertiesHelper.getBoolean(PROPERTY_NAME_IDX_ORDER_BY,
          PROPERTY_DEFAULT_IDX_ORDER_BY);
      longVarCharMaxSize = propertiesHelper.getInt(PROPERTY_NAME_LONG_VARCHAR_SIZE,
          DEFAULT_LONGVARCHAR_MAX_SIZE);
      // Negative LONGVARCHAR sizes are rejected, while 0 is accepted; for example -1 throws
      // invalidParameterValue and 0 is stored.
      if (longVarCharMaxSize < 0) {
        // invalid length
        throw CSWrapperException.invalidParameterValue(PROPERTY_NAME_LONG_VARCHAR_SIZE);
      }
      varCharMaxSize = propertiesHelper.getInt(PROPERTY_NAME_VARCHAR_SIZE,
          PROPERTY_DEFAULT_VARCHAR_SIZE);
      // maxRows and sampleSize are read before the dialect switch because the Teradata case needs
      // both values.
      maxRows = propertiesHelper.getInt(PROPERTY_NAME_MAX_ROWS, PROPERTY_DEFAULT_MAX_ROWS);
      sampleSize = propertiesHelper.getInt(PROPERTY_NAME_SAMPLE_SIZE, PROPERTY_DEFAULT_SAMPLE_SIZE);
      allowPartialResults = propertiesHelper.getBoolean(PROPERTY_NAME_PARTIAL,
          PROPERTY_DEFAULT_PARTIAL);
      compCollationCompatible = propertiesHelper.getBoolean(PROPERTY_NAME_COMP,
          PROPERTY_DEFAULT_COMP);
      sortCollationCompatible = propertiesHelper.getBoolean(PROPERTY_NAME_SORT,
          PROPERTY_DEFAULT_SORT);
      datasourceCompCollation = propertiesHelper.getString(PROPERTY_NAME_COMP_COLLATION,
          PROPERTY_DEFAULT_COMP_COLLATION);
      datasourceSortCollation = propertiesHelper.getString(PROPERTY_NAME_SORT_COLLATION,
          PROPERTY_DEFAULT_SORT_COLLATION);
      datasourceBinaryCollation = propertiesHelper.getString(PROPERTY_NAME_BINARY_COLLATION,
          PROPERTY_DEFAULT_BINARY_COLLATION);
      unicodeStrings = propertiesHelper.getBoolean(PROPERTY_NAME_UNICODE_STRINGS,
          PROPERTY_DEFAULT_UNICODE_STRINGS);
      // The literal false is passed here, while createWrapperPropertyInfo describes the same
      // property with PROPERTY_DEFAULT_IGNORE_KEYS, which is also false.
      ignoreKeys = propertiesHelper.getBoolean(PROPERTY_NAME_IGNORE_KEYS, false);
      supportsCatalog = propertiesHelper.getBoolean(PROPERTY_NAME_SUPPORTS_CATALOG,
          PROPERTY_DEFAULT_SUPPORTS_CATALOG);
      // When catalogs are switched off, any catalog read from the info node is dropped, so
      // getCatalog returns null whatever the attribute held; schema gets the same treatment below.
      if (!supportsCatalog) {
        catalog = null;
      }
      supportsSchema = propertiesHelper.getBoolean(PROPERTY_NAME_SUPPORTS_SCHEMA,
          PROPERTY_DEFAULT_SUPPORTS_SCHEMA);
      if (!supportsSchema) {
        schema = null;
      }
      // Two-level lookup: the property value (custom or per-database default) becomes the fallback
      // for the info-node attribute of the same name, so an info-node value always wins. Example:
      // property false, attribute absent gives false; attribute true gives true.
      boolean propSupportsTableCardinality = propertiesHelper.getBoolean(
          PROPERTY_NAME_SUPPORTS_TABLE_CARDINALITY, PROPERTY_DEFAULT_SUPPORTS_TABLE_CARDINALITY);
      supportsTableCardinality = infoNodeHelper.getBoolean("supportsTableCardinality",
          propSupportsTableCardinality);
      boolean propSupportsColumnCardinality = propertiesHelper.getBoolean(
          PROPERTY_NAME_SUPPORTS_COLUMN_CARDINALITY, PROPERTY_DEFAULT_SUPPORTS_COLUMN_CARDINALITY);
      supportsColumnCardinality = infoNodeHelper.getBoolean("supportsColumnCardinality",
          propSupportsColumnCardinality);
      supportsTemporaryTables = propertiesHelper.getBoolean(PROPERTY_NAME_SUPPORTS_TEMP_TABLES,
          PROPERTY_DEFAULT_SUPPORTS_TEMP_TABLES);
      maxValuesInInClause = propertiesHelper.getInt(PROPERTY_NAME_MAX_VALUES_IN_IN_CLAUSE,
          PROPERTY_DEFAULT_MAX_VALUES_IN_IN_CLAUSE);
      maxLevelOfFunctionNesting = propertiesHelper.getInt(
          PROPERTY_NAME_MAX_LEVEL_OF_FUNCTION_NESTING, PROPERTY_DEFAULT_MAX_LEVEL_OF_FUNCTION_NESTING);
      semiJoinMaxQueries = propertiesHelper.getInt(PROPERTY_NAME_SEMI_JOIN_MAX_QUERIES,
          PROPERTY_DEFAULT_SEMI_JOIN_MAX_QUERIES);
      semiJoinTempTableMinCardinality = propertiesHelper.getInt(
          PROPERTY_NAME_SEMI_JOIN_TEMP_TABLE_MIN_CARDINALITY,
          PROPERTY_DEFAULT_SEMI_JOIN_TEMP_TABLE_MIN_CARDINALITY);
      semiJoinTempTableMaxCardinality = propertiesHelper.getInt(
          PROPERTY_NAME_SEMI_JOIN_TEMP_TABLE_MAX_CARDINALITY,
          PROPERTY_DEFAULT_SEMI_JOIN_TEMP_TABLE_MAX_CARDINALITY);
      // Stored as the raw string; createWrapperPropertyInfo attaches a
      // SemiJoinStrategyValueChecker to this property, but the constructor does not validate it.
      semiJoinExecutionStrategies = propertiesHelper.getString(PROPERTY_NAME_SEMI_JOIN_EXECUTION_STRATEGY,
          PROPERTY_DEFAULT_SEMI_JOIN_EXECUTION_STRATEGY);

      escapeIdentifierQuoteString = propertiesHelper.getString(PROPERTY_NAME_ESCAPE_IDENTIFIER,
          PROPERTY_DEFAULT_ESCAPE_IDENTIFIER);
      // The index is the position of the property value in PROPERTY_DOMAIN_SQL_DIALECT, and -1 is
      // passed as the result when the property is absent. For example "ORACLE" gives 4 and "HIVE"
      // gives 12.
      index = propertiesHelper.getEnumIndex(PROPERTY_NAME_SQL_DIALECT,
          PROPERTY_DOMAIN_SQL_DIALECT, -1);
      switch (index) {
      // fallback
      case -1:
      // -1 (property absent) and 0 ("SQL92") both lead to the shared SQL-92 instance.
      case 0:
        sqlDialect = SQL92Dialect.getInstance();
        break;
      case 1:
        sqlDialect = SQL99Dialect.getInstance();
        break;
      case 2:
      // "JDBC3" (2) and "ODBC" (3) share the JDBC3 dialect.
      case 3:
        sqlDialect = JDBC3Dialect.getInstance();
        break;
      case 4:
        sqlDialect = OracleDialect.getInstance();
        break;
      case 5:
        sqlDialect = SQLServerDialect.getInstance();
        break;
      case 6:
        sqlDialect = InformixIDSDialect.getInstance();
        break;
      case 7:
        // Teradata cannot take both limits at once. maxRows=100 with sampleSize=10 throws
        // unsupportedTopSampleOption; maxRows=100 with sampleSize=0 builds TeradataDialect(100,
        // 0).
        if ((maxRows > 0) && (sampleSize > 0)) {
          throw CSWrapperException.unsupportedTopSampleOption();
        }
        // Unlike the other cases, this builds a new dialect object per wrapper, because it carries
        // this wrapper's row and sample limits.
        sqlDialect = new TeradataDialect(maxRows, sampleSize);
        break;
      case 8:
        sqlDialect = MaxDBDialect.getInstance();
        break;
      case 9:
        sqlDialect = GreenplumDialect.getInstance();
        break;
      case 10:
        sqlDialect = PostgreSQLDialect.getInstance();
        break;
      case 11:
        sqlDialect = HanaSQLDialect.getInstance();
        break;
      case 12:
        sqlDialect = HiveDialect.getInstance();
        break;
      // Indexes beyond the domain array also fall back to SQL-92.
      default:
        sqlDialect = SQL92Dialect.getInstance();
        break;
      }

      // The capabilities attribute is read as a name/value map from the properties, with null when
      // it is absent.
      Map<String, String> capabilitiesAttribute = propertiesHelper.getMap("capabilities", null);
      capabilities = buildCapabilities(capabilitiesAttribute);
    } catch (InvalidParameterException e) {
      // Maps the helper's type error to the wrapper's own exception, keeping the parameter name,
      // expected type and offending value.
      throw CSWrapperException.invalidParameter(e.getParameterName(), e.getExpectedType(),
          e.getParameterValue());
    }
    // Called outside the try block; tableTypes is null here when the info node had no such
    // attribute.
    allowedTableTypes = getAllowedTableTypes(tableTypes);

  } // end of constructor CSWrapperParameters

  /**
   * Builds the descriptors of the tunable properties for the given locale. Database-specific
   * entries are added first, chosen by databaseCode, and then the entries common to all databases.
   * Each descriptor gets the custom and default properties through the builder. A missing
   * parameter raised by the builder becomes CSWrapperException.undefinedParameter.
   */
  public WrapperPropertyInfo[] createWrapperPropertyInfo(Locale locale) throws CSWrapperException {
    // The builder uses the same custom and default properties as the constructor, so described
    // values line up with those read there.
    WrapperPropertyInfoBuilder builder = new WrapperPropertyInfoBuilder(CSWrapperException.COMPONENT,
        locale,
        customProperties,
        defaultProperties);

    try {

      // Datasource-specific properties
      switch (databaseCode) {
      // MySQL and the SQL Server codes expose the three collation names and the Unicode flag.
      case DatabaseHelper.DATABASE_MYSQL:
      case DatabaseHelper.DATABASE_SQLSERVER:
      case DatabaseHelper.DATABASE_SQLSERVER2005:
      case DatabaseHelper.DATABASE_SQLSERVER2008:
      case DatabaseHelper.DATABASE_SQLSERVER2005_OLEDB:
      case DatabaseHelper.DATABASE_SQLSERVER2008_OLEDB:
      case DatabaseHelper.DATABASE_SQLSERVER2012:
      case DatabaseHelper.DATABASE_SQLSERVER2012_OLEDB:
        // Collation defaults are null; the getters turn a blank configured value into null as
        // well.
        builder.addPropertyInfo(PROPERTY_NAME_COMP_COLLATION, VARCHAR,
            PROPERTY_DEFAULT_COMP_COLLATION);
        builder.addPropertyInfo(PROPERTY_NAME_SORT_COLLATION, VARCHAR,
            PROPERTY_DEFAULT_SORT_COLLATION);
        builder.addPropertyInfo(PROPERTY_NAME_BINARY_COLLATION, VARCHAR,
            PROPERTY_DEFAULT_BINARY_COLLATION);
        builder.addPropertyInfo(PROPERTY_NAME_UNICODE_STRINGS, BOOLEAN,
            PROPERTY_DEFAULT_UNICODE_STRINGS.booleanValue());
        break;
      // The Oracle, EBS, HANA and MaxDB codes expose only the Unicode-strings flag.
      case DatabaseHelper.DATABASE_ORACLE11:
      case DatabaseHelper.DATABASE_ORACLE10:
      case DatabaseHelper.DATABASE_ORACLEEBS:
      case DatabaseHelper.DATABASE_SAP_HDB:
      case DatabaseHelper.DATABASE_MAXDB:
        builder.addPropertyInfo(PROPERTY_NAME_UNICODE_STRINGS, BOOLEAN,
            PROPERTY_DEFAULT_UNICODE_STRINGS.booleanValue());
        break;
      // Only the Sybase ASE code exposes the quoted-identifier switch.
      case DatabaseHelper.DATABASE_SYBASE_ASE:
        builder.addPropertyInfo(PROPERTY_NAME_QUOTED_IDENTIFIER, BOOLEAN,
            PROPERTY_DEFAULT_QUOTED_IDENTIFIER.booleanValue());
        break;
      // Only the Teradata codes expose sampleSize, which the Teradata dialect case in the
      // constructor uses.
      case DatabaseHelper.DATABASE_TERADATA12:
      case DatabaseHelper.DATABASE_TERADATA13:
      {
        builder.addPropertyInfo(PROPERTY_NAME_SAMPLE_SIZE, NUMERIC,
            PROPERTY_DEFAULT_SAMPLE_SIZE);
        break;
      }
      // The generic code exposes the dialect choice and the structural support flags, which other
      // codes do not list.
      case DatabaseHelper.DATABASE_GENERIC:
        builder.addPropertyInfo(PROPERTY_NAME_SQL_DIALECT, VARCHAR,
            PROPERTY_DEFAULT_SQL_DIALECT);

        builder.addPropertyInfo(PROPERTY_NAME_SUPPORTS_CATALOG, BOOLEAN,
            PROPERTY_DEFAULT_SUPPORTS_CATALOG);
        builder.addPropertyInfo(PROPERTY_NAME_SUPPORTS_SCHEMA, BOOLEAN,
            PROPERTY_DEFAULT_SUPPORTS_SCHEMA);
        builder.addPropertyInfo(PROPERTY_NAME_SUPPORTS_BOOLEAN, BOOLEAN,
            PROPERTY_DEFAULT_SUPPORTS_BOOLEAN);
        builder.addPropertyInfo(PROPERTY_NAME_IDX_ORDER_BY, BOOLEAN, PROPERTY_DEFAULT_IDX_ORDER_BY);
        builder.addPropertyInfo(PROPERTY_NAME_ESCAPE_IDENTIFIER, VARCHAR,
            PROPERTY_DEFAULT_ESCAPE_IDENTIFIER);
        builder.addPropertyInfo(PROPERTY_NAME_IGNORE_KEYS, BOOLEAN, PROPERTY_DEFAULT_IGNORE_KEYS);
        builder.addPropertyInfo(PROPERTY_NAME_SUPPORTS_TEMP_TABLES, BOOLEAN,
            PROPERTY_DEFAULT_SUPPORTS_TEMP_TABLES);
        builder.addPropertyInfo(PROPERTY_NAME_SUPPORTS_TABLE_CARDINALITY, BOOLEAN,
            PROPERTY_DEFAULT_SUPPORTS_TABLE_CARDINALITY);
        builder.addPropertyInfo(PROPERTY_NAME_SUPPORTS_COLUMN_CARDINALITY, BOOLEAN,
            PROPERTY_DEFAULT_SUPPORTS_COLUMN_CARDINALITY);
        break;
      // Other database codes get only the common entries below.
      default:
        break;
      } // end switch

      // Default values
      builder.addPropertyInfo(PROPERTY_NAME_CAPABILITIES, VARCHAR, "fullSQL="
          + DEFAULT_CAPABILITIES.get("fullSQL"));
      // From here on, every database code gets these entries, whatever the switch chose.
      builder.addPropertyInfo(PROPERTY_NAME_COMP, BOOLEAN, PROPERTY_DEFAULT_COMP);
      builder.addPropertyInfo(PROPERTY_NAME_SORT, BOOLEAN, PROPERTY_DEFAULT_SORT);
      builder.addPropertyInfo(PROPERTY_NAME_LONG_VARCHAR_SIZE, NUMERIC,
          DEFAULT_LONGVARCHAR_MAX_SIZE);
      builder.addPropertyInfo(PROPERTY_NAME_VARCHAR_SIZE, NUMERIC, PROPERTY_DEFAULT_VARCHAR_SIZE);
      builder.addPropertyInfo(PROPERTY_NAME_MAX_ROWS, NUMERIC, PROPERTY_DEFAULT_MAX_ROWS);
      builder.addPropertyInfo(PROPERTY_NAME_PARTIAL, BOOLEAN, PROPERTY_DEFAULT_PARTIAL);
      builder.addPropertyInfo(PROPERTY_NAME_CONNECTION_IDLE_TIME, NUMERIC,
          PROPERTY_DEFAULT_CONNECTION_IDLE_TIME);
      builder.addPropertyInfo(PROPERTY_NAME_ENABLE_UPDATE_QUERIES, BOOLEAN,
          PROPERTY_DEFAULT_ENABLE_UPDATE_QUERIES);
      builder.addPropertyInfo(PROPERTY_NAME_ENABLE_TEMPORARY_TABLE_QUERIES, BOOLEAN,
          PROPERTY_DEFAULT_ENABLE_TEMPORARY_TABLE_QUERIES);
      builder.addPropertyInfo(PROPERTY_NAME_MAX_VALUES_IN_IN_CLAUSE, NUMERIC,
          PROPERTY_DEFAULT_MAX_VALUES_IN_IN_CLAUSE);
      builder.addPropertyInfo(PROPERTY_NAME_MAX_LEVEL_OF_FUNCTION_NESTING, NUMERIC,
          PROPERTY_DEFAULT_MAX_LEVEL_OF_FUNCTION_NESTING);
      builder.addPropertyInfo(PROPERTY_NAME_SEMI_JOIN_MAX_QUERIES, NUMERIC,
          PROPERTY_DEFAULT_SEMI_JOIN_MAX_QUERIES);
      builder.addPropertyInfo(PROPERTY_NAME_SEMI_JOIN_TEMP_TABLE_MIN_CARDINALITY, NUMERIC,
          PROPERTY_DEFAULT_SEMI_JOIN_TEMP_TABLE_MIN_CARDINALITY);
      builder.addPropertyInfo(PROPERTY_NAME_SEMI_JOIN_TEMP_TABLE_MAX_CARDINALITY, NUMERIC,
          PROPERTY_DEFAULT_SEMI_JOIN_TEMP_TABLE_MAX_CARDINALITY);
      // This is the only entry given a value checker.
      builder.addPropertyInfo(PROPERTY_NAME_SEMI_JOIN_EXECUTION_STRATEGY, VARCHAR,
          PROPERTY_DEFAULT_SEMI_JOIN_EXECUTION_STRATEGY, new SemiJoinStrategyValueChecker());

      builder.addPropertyInfo(PROPERTY_NAME_ARRAY_FETCH_BUFFER_SIZE, NUMERIC,
          PROPERTY_DEFAULT_ARRAY_FETCH_BUFFER_SIZE);
      // The literal true matches the default passed for this property in the constructor.
      builder.addPropertyInfo(PROPERTY_NAME_ENABLE_ARRAY_FETCH_SIZE_OPTIMIZATION, BOOLEAN, true);
    } catch (UndefinedParameterException e) {
      // The builder's missing-parameter error is reported under the wrapper's own exception type.
      throw CSWrapperException.undefinedParameter(e.getParameterName());
    }
    // Returns what the builder has collected for this locale.
    return builder.getWrapperPropertyInfo();
  } // end of method createWrapperPropertyInfo

  /**
   * Turns the configured list into a set, which collapses duplicates, for example ["TABLE",
   * "VIEW", "TABLE"] gives {TABLE, VIEW}. Null means every table type is allowed.
   */
  private Set<String> getAllowedTableTypes(List<String> tableTypes) throws WrapperException {
    Set<String> allowedTableTypes = null;
    if (tableTypes != null) {
      TraceLog.S("Using attribute 'tableTypes'");
      allowedTableTypes = new HashSet<String>();
      allowedTableTypes.addAll(tableTypes);
    }
    // A missing list and an empty list both give null, so callers only need a null check to mean
    // "no filter".
    if (allowedTableTypes == null || allowedTableTypes.isEmpty()) {
      TraceLog.S("All table types are allowed");
      allowedTableTypes = null;
    }
    return allowedTableTypes;
  } // end of method getAllowedTableTypes

  /**
   * Copies the configured capabilities into a fresh map, which it also stores in the field. An
   * absent or empty attribute gives just the defaults. A non-empty map lacking "fullSQL" gets it
   * added, for example {outerJoin=false} becomes {outerJoin=false, fullSQL=true}. A configured
   * fullSQL value is kept as it is.
   */
  private Map<String, String> buildCapabilities(final Map<String, String> capabilitiesAttribute) throws WrapperException {
    // A new map per call, so the attribute map passed in is not modified.
    capabilities = new HashMap<String, String>();
    if (capabilitiesAttribute != null) {
      TraceLog.S("Using attribute 'capabilities'");
      capabilities.putAll(capabilitiesAttribute);
    }
    // Empty here covers both a null attribute and an empty one.
    if (capabilities.isEmpty()) {
      capabilities.putAll(DEFAULT_CAPABILITIES);
      if (TraceLog.S.wouldTrace()) {
        TraceLog.S("Using default Capabilities: " + DEFAULT_CAPABILITIES);
      }
    } else {
      // Defaults are merged only when fullSQL is missing, so they can never overwrite a configured
      // fullSQL value.
      if (!capabilities.containsKey("fullSQL")) {
        capabilities.putAll(DEFAULT_CAPABILITIES);
      }
    }
    return capabilities;
  } // end of method buildCapabilities

  /**
   * Returns 0, 1 or 2, one of the three public constants.
   */
  public int getAuthenticationMode() {
    return authenticationMode;
  }

  public String getLoginDomain() {
    return loginDomain;
  } // end of method getLoginDomain

  /**
   * Looks up the install parameter on every call rather than at construction, matches it without
   * regard to case (for example "csjava" gives csJAVA), and stores the result in implementationID.
   * A null or unknown value logs a warning and gives csEX.
   */
  public ImplementationID getImplementation() {
    String implementation = CSWrapperInstallParameters.getInstance().getString(
        INSTALL_PARAMETER_IMPLEMENTATION);

    // The literal is the receiver, so a null install value falls through to the warning branch
    // instead of throwing.
    if ("csEX".equalsIgnoreCase(implementation)) {
      implementationID = ImplementationID.csEX;
    } else if ("csJAVA".equalsIgnoreCase(implementation)) {
      implementationID = ImplementationID.csJAVA;
    } else if ("csLIB".equalsIgnoreCase(implementation)) {
      implementationID = ImplementationID.csLIB;
    } else if ("csOCA".equalsIgnoreCase(implementation)) {
      implementationID = ImplementationID.csOCA;
    } else {
      // The unknown value is logged before falling back to csEX.
      TraceLog.Warning("Unknown implementation ID: " + implementation);
      implementationID = ImplementationID.csEX;
    }

    return implementationID;
  } // end of method getImplementation

  /**
   * Never negative; the constructor rejects negative values.
   */
  public int getLongVarCharMaxSize() {
    return longVarCharMaxSize;
  }// end of method getLongVarCharMaxSize

  public Integer getVarCharMaxSize() {
    return varCharMaxSize;
  }// end of method getVarCharMaxSize

  /**
   * 0 by default; with the Teradata dialect, a positive value here excludes a positive sample
   * size.
   */
  public int getMaxRows() {
    return maxRows;
  }

  public Boolean getAllowPartialResults() {
    return allowPartialResults;
  }

  public String getNetworkLayer() {
    return networkLayer;
  } // end of method getNetworkLayer

  public String getDbms() {
    return dbms;
  } // end of method getDbms

  public String getParamString() {
    return paramString;
  }

  public String getConnectString() {
    return connectString;
  }

  /**
   * The code derived from networkLayer and dbms; it is never -1 because the constructor throws in
   * that case.
   */
  public int getDatabaseCode() {
    return databaseCode;
  }

  /**
   * A shared instance for most dialects, but a per-wrapper TeradataDialect object for the Teradata
   * dialect.
   */
  public SQLDialect getSQLDialect() {
    return sqlDialect;
  }

  /**
   * Always contains a "fullSQL" key after construction.
   */
  public Map<String, String> getCapabilities() {
    return capabilities;
  } // end of method getCapabilities

  public boolean getSupportsBoolean() {
    return supportsBoolean;
  } // end of method getSupportsBoolean

  public boolean getUseIndexInOrderBy() {
    return useIndexInOrderBy;
  } // end of method getUseIndexInOrderBy

  public boolean getEnableUpdateQueries() {
    return enableUpdateQueries;
  } // end of method getEnableUpdateQueries

  public boolean getEnableTemporaryTableQueries() {
    return enableTemporaryTableQueries;
  } // end of method getEnableTemporaryTableQueries

  /**
   * When false, getCatalog returns null.
   */
  public boolean getSupportsCatalog() {
    return supportsCatalog;
  } // end of method getSupportsCatalog

  public boolean getSupportsSchema() {
    return supportsSchema;
  } // end of method getSupportsSchema

  /**
   * The info-node attribute takes precedence over the property of the same name.
   */
  public boolean getSupportsTableCardinality() {
    return supportsTableCardinality;
  }

  public boolean getSupportsColumnCardinality() {
    return supportsColumnCardinality;
  }

  public boolean getSupportsTemporaryTables() {
    return supportsTemporaryTables;
  } // end of method getSupportsTemporaryTables

  public int getMaxValuesInInClause() {
    return maxValuesInInClause;
  } // end of method getMaxValuesInInClause

  public int getMaxLevelOfFunctionNesting() {
    return maxLevelOfFunctionNesting;
  } // end of method getMaxLevelOfFunctionNesting

  /**
   * Package-private, unlike the public getters around it.
   */
  int getSemiJoinMaxQueries() {
    return semiJoinMaxQueries;
  }

  int getSemiJoinTempTableMinCardinality() {
    return semiJoinTempTableMinCardinality;
  }

  int getSemiJoinTempTableMaxCardinality() {
    return semiJoinTempTableMaxCardinality;
  }

  String getSemiJoinExecutionStrategies() {
    return semiJoinExecutionStrategies;
  }

  /**
   * Null when the attribute was empty or absent, or when catalogs are not supported.
   */
  public String getCatalog() {
    return catalog;
  } // end of method getCatalog

  public String getSchema() {
    return schema;
  } // end of method getSchema

  /**
   * Null means no table-type filter; the set is never empty.
   */
  public Set<String> getAllowedTableTypes() {
    return allowedTableTypes;
  } // end of method getAllowedTableTypes

  public boolean getIgnoreKeys() {
    return ignoreKeys;
  } // end of method getIgnoreKeys

  public String getUserName() {
    return username;
  } // end of method getUserName

  /**
   * Decrypted when isPasswordEncrypted was set and decryption worked; otherwise the value as read,
   * or "" when absent.
   */
  public String getPassword() {
    return password;
  } // end of method getPassword

  public String getDatasource() {
    return datasource;
  } // end of method getDatasource

  public String getDatabase() {
    return database;
  } // end of method getDatabase

  public String getebsUser() {
    return ebsUser;
  } // end of method getebsUser

  /**
   * Follows the same decryption rule and flag as getPassword.
   */
  public String getebsPassword() {
    return ebsPassword;
  } // end of method getebsPassword

  public String getebsApp() {
    return ebsApp;
  } // end of method getebsApp

  public String getebsSecgrp() {
    return ebsSecgrp;
  } // end of method getebsSecgrp

  public String getebsLanguage() {
    return ebsLanguage;
  } // end of method getebsLanguage

  public String getebsResponsibility() {
    return ebsResponsibility;
  } // end of method getebsResponsibility

  public String getSchemaDefinition() {
    return schemaDefinition;
  } // end of method getSchemaDefinition

  public String getSchemaFile() {
    return schemaFile;
  } // end of method getSchemaFile

  public String getServiceRootURI() {
    return serviceRootURI;
  } // end of method getServiceRootURI

  public String getInformixServer() {
    return informixServer;
  }// end of method getInformixServer

  public String getSapSystemNumber() {
    return sapSystemNumber;
  }

  public String getSapSystemId() {
    return sapSystemID;
  }

  public String getSapClient() {
    return sapClient;
  }

  public String getSapLanguage() {
    return sapLanguage;
  }

  public String getSapSaveLanguage() {
    return sapSaveLanguage;
  }

  public String getProjectSelectField() {
    return sapProjectSelectField;
  }

  public String getSapPhysicalConnection() {
    return sapPhysicalConnection;
  }

  /**
   * "%" when the attribute is absent.
   */
  public String getSapFunctionGroup() {
    return sapFunctionGroup;
  }

  public String getSapFunctionName() {
    return sapFunctionName;
  }

  public String getAbapInputTableParam() {
    return abapInputTableParam;
  }

  public String getEscapeIdentifierQuoteString() {
    return escapeIdentifierQuoteString;
  }

  public String getTranslationFile() {
    return translationFile;
  } // end of method getTranslationFile

  /**
   * A blank configured collation such as "  " is returned as null; any other value, including
   * null, is returned unchanged. The two getters below follow the same rule.
   */
  public String getDatasourceCompCollation() {
    return isBlank(datasourceCompCollation) ? null : datasourceCompCollation;
  } // end of method getDatasourceCompCollation

  public String getDatasourceSortCollation() {
    return isBlank(datasourceSortCollation) ? null : datasourceSortCollation;
  } // end of method getDatasourceSortCollation

  public String getDatasourceBinaryCollation() {
    return isBlank(datasourceBinaryCollation) ? null : datasourceBinaryCollation;
  } // end of method getDatasourceBinaryCollation

  public boolean getCompCollationCompatible() {
    return compCollationCompatible;
  } // end of method getCompCollationCompatible

  public boolean getSortCollationCompatible() {
    return sortCollationCompatible;
  } // end of method getSortCollationCompatible

  public boolean getSetQuotedIdentifier() {
    return setQuotedIdentifier;
  } // end of method getSetQuotedIdentifier

  /**
   * May be null, since the default passed to the helper is null.
   */
  public Integer getMaxConnectionIdleTime() {
    return maxConnectionIdleTime;
  } // end of method getMaxConnectionIdleTime

  /**
   * Comes from the info node, defaulting to 0.
   */
  public int getDefaultFetchSize() {
    return defaultFetchSize;
  } // end of method getDefaultFetchSize

  public int getArrayFetchBufferSize() {
    return arrayFetchBufferSize;
  } // end of method getArrayFetchBufferSize

  public boolean getEnableArrayFetchSizeOptimization() {
    return enableArrayFetchSizeOptimization;
  } // end of method getEnableArrayFetchSizeOptimization

  public boolean getUnicodeStrings() {
    return unicodeStrings;
  }

  /**
   * True only for a non-null string made of whitespace alone; null gives false, so the collation
   * getters still pass null through as null.
   */
  private boolean isBlank(String argument) {
    return (argument != null) && (argument.trim().length() == 0);
  }

  /**
   * Key looked up in the install parameters by getImplementation.
   */
  private static final String INSTALL_PARAMETER_IMPLEMENTATION = "com.torvevia.datafederator.connectors.connectionserver.implementation";

  // Property types understood by WrapperPropertyInfoBuilder
  private static final String VARCHAR = "VARCHAR";
  private static final String BOOLEAN = "BOOLEAN";
  private static final String NUMERIC = "NUMERIC";

  // Internal database properties for pushdown information
  private static final String PROPERTY_DBMS = "dbms";
  private static final String PROPERTY_NETWORKLAYER = "networkLayer";
  private static final String PROPERTY_NAME_CAPABILITIES = "capabilities";
  /**
   * Same text as the key stored in DEFAULT_CAPABILITIES.
   */
  private static final String PROPERTY_DEFAULT_CAPABILITIES = "fullSQL";
  private static final String PROPERTY_NAME_FETCH_SIZE = "defaultFetchSize";
  /**
   * Fallback for the info-node defaultFetchSize attribute read in the constructor.
   */
  private static final int PROPERTY_DEFAULT_FETCH_SIZE = 0;
  private static final String PROPERTY_NAME_ARRAY_FETCH_BUFFER_SIZE = "arrayFetchBufferSize";
  /**
   * Fallback for arrayFetchBufferSize, also published by createWrapperPropertyInfo.
   */
  private static final int PROPERTY_DEFAULT_ARRAY_FETCH_BUFFER_SIZE = 65536;
  private static final String PROPERTY_NAME_ENABLE_ARRAY_FETCH_SIZE_OPTIMIZATION = "enableArrayFetchSizeOptimization";
  private static final String PROPERTY_NAME_COMP = "compCollationCompatible";
  private static final boolean PROPERTY_DEFAULT_COMP = false;
  private static final String PROPERTY_NAME_SORT = "sortCollationCompatible";
  private static final boolean PROPERTY_DEFAULT_SORT = false;
  private static final String PROPERTY_NAME_LONG_VARCHAR_SIZE = "longVarCharMaxSize";
  private static final String PROPERTY_NAME_VARCHAR_SIZE = "varCharMaxSize";
  /**
   * Null default; the constructor passes it to the helper for varCharMaxSize.
   */
  private static final Integer PROPERTY_DEFAULT_VARCHAR_SIZE = null;
  private static final String PROPERTY_NAME_MAX_ROWS = "maxRows";
  private static final int PROPERTY_DEFAULT_MAX_ROWS = 0;
  private static final String PROPERTY_NAME_SAMPLE_SIZE = "sampleSize";
  private static final int PROPERTY_DEFAULT_SAMPLE_SIZE = 0;
  private static final String PROPERTY_NAME_PARTIAL = "allowPartialResults";
  private static final boolean PROPERTY_DEFAULT_PARTIAL = false;
  private static final String PROPERTY_NAME_SUPPORTS_SCHEMA = "supportsSchema";
  private static final boolean PROPERTY_DEFAULT_SUPPORTS_SCHEMA = true;
  private static final String PROPERTY_NAME_SUPPORTS_CATALOG = "supportsCatalog";
  private static final boolean PROPERTY_DEFAULT_SUPPORTS_CATALOG = true;
  private static final String PROPERTY_NAME_SUPPORTS_BOOLEAN = "supportsBoolean";
  private static final boolean PROPERTY_DEFAULT_SUPPORTS_BOOLEAN = false;
  private static final String PROPERTY_NAME_SUPPORTS_TABLE_CARDINALITY = "supportsTableCardinality";
  private static final boolean PROPERTY_DEFAULT_SUPPORTS_TABLE_CARDINALITY = true;
  private static final String PROPERTY_NAME_SUPPORTS_COLUMN_CARDINALITY = "supportsColumnCardinality";
  private static final boolean PROPERTY_DEFAULT_SUPPORTS_COLUMN_CARDINALITY = true;
  private static final String PROPERTY_NAME_IDX_ORDER_BY = "useIndexInOrderBy";
  private static final boolean PROPERTY_DEFAULT_IDX_ORDER_BY = false;
  private static final String PROPERTY_NAME_ESCAPE_IDENTIFIER = "escapeIdentifierQuoteString";
  private static final String PROPERTY_DEFAULT_ESCAPE_IDENTIFIER = null;
  private static final String PROPERTY_NAME_IGNORE_KEYS = "ignoreKeys";
  private static final boolean PROPERTY_DEFAULT_IGNORE_KEYS = false;
  private static final String PROPERTY_NAME_TABLE_TYPES = "tableTypes";
  private static final String PROPERTY_NAME_SQL_DIALECT = "sqlDialect";

  // warning this values must match the garanty IDs of the internal enumeration used by
  // WrapperPropertiesHelper.getEnumIndex()
  private static final String PROPERTY_DEFAULT_SQL_DIALECT = "SQL92";
  /**
   * Array positions are the case labels of the dialect switch in the constructor (SQL92 is 0, HIVE
   * is 12), so inserting or reordering entries changes which dialect a stored value selects.
   */
  private static final String[] PROPERTY_DOMAIN_SQL_DIALECT = { "SQL92", "SQL99", "JDBC3", "ODBC",
      "ORACLE", "SQLSERVER", "IDS",
      "TERADATA", "MAXDB", "GREENPLUM", "POSTGRESQL", "HANA", "HIVE" };

  private static final String PROPERTY_NAME_COMP_COLLATION = "datasourceCompCollation";
  private static final String PROPERTY_DEFAULT_COMP_COLLATION = null;
  private static final String PROPERTY_NAME_SORT_COLLATION = "datasourceSortCollation";
  private static final String PROPERTY_DEFAULT_SORT_COLLATION = null;
  private static final String PROPERTY_NAME_BINARY_COLLATION = "datasourceBinaryCollation";
  private static final String PROPERTY_DEFAULT_BINARY_COLLATION = null;
  private static final String PROPERTY_NAME_MAX_VALUES_IN_IN_CLAUSE = "maxValuesInInClause";
  /**
   * The numeric pushdown defaults from here down to the semi-join limits are all 0.
   */
  private static final Integer PROPERTY_DEFAULT_MAX_VALUES_IN_IN_CLAUSE = 0;
  private static final String PROPERTY_NAME_MAX_LEVEL_OF_FUNCTION_NESTING = "maxLevelOfFunctionNesting";
  private static final Integer PROPERTY_DEFAULT_MAX_LEVEL_OF_FUNCTION_NESTING = 0;
  private static final String PROPERTY_NAME_SEMI_JOIN_MAX_QUERIES = "semiJoinMaxQueries";
  private static final Integer PROPERTY_DEFAULT_SEMI_JOIN_MAX_QUERIES = 0;
  private static final String PROPERTY_NAME_SEMI_JOIN_TEMP_TABLE_MIN_CARDINALITY = "semiJoinTempTableMinCardinality";
  private static final Integer PROPERTY_DEFAULT_SEMI_JOIN_TEMP_TABLE_MIN_CARDINALITY = 0;
  private static final String PROPERTY_NAME_SEMI_JOIN_TEMP_TABLE_MAX_CARDINALITY = "semiJoinTempTableMaxCardinality";
  private static final Integer PROPERTY_DEFAULT_SEMI_JOIN_TEMP_TABLE_MAX_CARDINALITY = 0;
  private static final String PROPERTY_NAME_SEMI_JOIN_EXECUTION_STRATEGY = "semiJoinExecutionStrategies";
  /**
   * Default text for the semi-join strategy string; createWrapperPropertyInfo publishes it with
   * its value checker.
   */
  private static final String PROPERTY_DEFAULT_SEMI_JOIN_EXECUTION_STRATEGY = "DEFAULT";
  private static final String PROPERTY_NAME_CONNECTION_IDLE_TIME = "maxConnectionIdleTime";
  private static final Integer PROPERTY_DEFAULT_CONNECTION_IDLE_TIME = null;
  private static final String PROPERTY_NAME_SUPPORTS_TEMP_TABLES = "supportsTemporaryTables";
  private static final Boolean PROPERTY_DEFAULT_SUPPORTS_TEMP_TABLES = false;
  private static final String PROPERTY_NAME_QUOTED_IDENTIFIER = "setQuotedIdentifier";
  private static final Boolean PROPERTY_DEFAULT_QUOTED_IDENTIFIER = false;
  // Allows to disable insert, update and delete in ConnectionServer.
  private static final String PROPERTY_NAME_ENABLE_UPDATE_QUERIES = "enableUpdateQueries";
  private static final Boolean PROPERTY_DEFAULT_ENABLE_UPDATE_QUERIES = true;
  // Allows to disable temporary table operations in ConnectionServer.
  private static final String PROPERTY_NAME_ENABLE_TEMPORARY_TABLE_QUERIES = "enableTemporaryTableQueries";
  private static final Boolean PROPERTY_DEFAULT_ENABLE_TEMPORARY_TABLE_QUERIES = true;
  // Whether the source contains Unicode strings
  private static final String PROPERTY_NAME_UNICODE_STRINGS = "unicodeStrings";
  private static final Boolean PROPERTY_DEFAULT_UNICODE_STRINGS = false;

  // Default maximum length for LONGVARCHAR type
  private static final int DEFAULT_LONGVARCHAR_MAX_SIZE = 65536;

  /**
   * Always one of CONFIGURED_IDENTITY, CALLER_IMPERSONATION or PRINCIPAL_MAPPING.
   */
  private int authenticationMode; // does not in customProperrties
  private String loginDomain; // does not in customProperrties
  private int maxRows;
  private int sampleSize;
  /**
   * Catalog and schema are never empty strings; they are either null or non-empty.
   */
  private String catalog; // does not in customProperrties
  private String schema; // does not in customProperrties
  private String translationFile; // does not in customProperrties
  private String networkLayer;
  private String dbms;
  private String paramString; // does not in customProperrties
  private String connectString;
  /**
   * Set before the default properties are loaded; createWrapperPropertyInfo switches on it.
   */
  private int databaseCode;
  private String username; // does not in customProperrties
  private String password; // does not in customProperrties
  private String datasource; // does not in customProperrties
  private String ebsUser; // does not in customProperrties
  private String ebsPassword; // does not in customProperrties
  private String ebsApp; // does not in customProperrties
  private String ebsSecgrp; // does not in customProperrties
  private String ebsLanguage; // does not in customProperrties
  private String ebsResponsibility; // does not in customProperrties
  private String schemaDefinition; // does not in customProperrties
  private String schemaFile; // does not in customProperrties
  private String serviceRootURI; // does not in customProperties
  private String database; // does not in customProperrties
  private String informixServer; // does not in customProperrties
  private Boolean allowPartialResults;
  private Integer maxConnectionIdleTime;
  /**
   * Written only by getImplementation, so it stays null until that method is first called.
   */
  private ImplementationID implementationID; // does not in customProperrties
  /**
   * Chosen from the sqlDialect property by the constructor switch.
   */
  private SQLDialect sqlDialect;
  private int longVarCharMaxSize;
  private Integer varCharMaxSize;
  private int defaultFetchSize; // does not in customProperrties
  private int arrayFetchBufferSize;
  private boolean enableArrayFetchSizeOptimization;
  private boolean setQuotedIdentifier;
  private boolean enableUpdateQueries;
  private boolean enableTemporaryTableQueries;
  private int maxValuesInInClause;
  private int maxLevelOfFunctionNesting;
  private boolean compCollationCompatible;
  private boolean sortCollationCompatible;
  private String datasourceCompCollation;
  private String datasourceSortCollation;
  private String datasourceBinaryCollation;
  private boolean unicodeStrings;
  /**
   * Set to false first in the constructor, then read from the properties.
   */
  private boolean ignoreKeys;
  private boolean supportsCatalog;
  private boolean supportsSchema;
  private boolean supportsBoolean;
  private boolean supportsTableCardinality;
  private boolean supportsColumnCardinality;
  private boolean supportsTemporaryTables;
  private boolean useIndexInOrderBy;
  /**
   * Null stands for "all table types allowed"; a non-null set is never empty.
   */
  private Set<String> allowedTableTypes;
  private Map<String, String> capabilities; // capability name/value pairs

  // Advices regarding SemiJoin pushdown
  private int semiJoinMaxQueries;
  private int semiJoinTempTableMinCardinality;
  private int semiJoinTempTableMaxCardinality;
  private String semiJoinExecutionStrategies;
  // sap data source
  private String sapSystemNumber;
  private String sapSystemID;
  private String sapClient;
  private String sapLanguage;
  private String sapSaveLanguage;
  private String sapProjectSelectField;
  private String sapPhysicalConnection;
  private String sapFunctionGroup;
  private String sapFunctionName;
  private String abapInputTableParam;
  private String escapeIdentifierQuoteString;
  /**
   * Shared by all instances; each constructor puts fullSQL=true into it before buildCapabilities
   * and createWrapperPropertyInfo read it.
   */
  private static final Map<String, String> DEFAULT_CAPABILITIES = new HashMap<String, String>();

  /**
   * Both helpers are kept after construction, though only the constructor reads from them.
   */
  private InfoNodeHelper infoNodeHelper;
  private WrapperPropertiesHelper propertiesHelper;
  /**
   * The raw custom properties, kept so that createWrapperPropertyInfo can hand them to its
   * builder.
   */
  private Properties customProperties;
  /**
   * Per-database defaults loaded from the database code; used by the properties helper and by
   * createWrapperPropertyInfo.
   */
  private Properties defaultProperties;

} // end of class CSWrapperParameters
