/*
 * Reads a JDBC wrapper's settings from a wrapper description node and from two property sets
 * (custom and per-database defaults), and stores the interpreted values in fields that the getters
 * expose. The constructor first turns the required sourceType attribute into a database code,
 * because that code selects the default properties. It then reads node attributes through
 * InfoNodeHelper and editable properties through WrapperPropertiesHelper, and maps enumerated
 * strings to int constants. It derives driver URLs, capabilities XML, type casts and session
 * properties, and ends with postConfiguration, which adds per-database session syntax and built-in
 * casts. createWrapperPropertyInfo later describes the editable properties and their defaults for
 * a locale.
 */
package com.torvevia.datafederator.wrappers.Jdbc;

import com.torvevia.datafederator.common.Constants;
import com.torvevia.datafederator.server.util.Util;
import com.torvevia.datafederator.spi.wrapper.BootstrapContext;
import com.torvevia.datafederator.spi.wrapper.ColumnsMetaData;
import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.InfoNodeEnumeration;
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
import com.torvevia.datafederator.wrappers.Common.dialect.JDBC3Dialect;
import com.torvevia.datafederator.wrappers.Common.dialect.OracleDialect;
import com.torvevia.datafederator.wrappers.Common.dialect.SASDialect;
import com.torvevia.datafederator.wrappers.Common.dialect.SQL92Dialect;
import com.torvevia.datafederator.wrappers.Common.dialect.SQL99Dialect;
import com.torvevia.datafederator.wrappers.Common.dialect.SQLServerDialect;
import com.torvevia.datafederator.wrappers.PrintableEncrypt;
import com.sap.tracelog.TraceLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class contains functionalities to parse the nodes and attributes of a
 * wrapper.xml file
 */
final class JdbcWrapperParameters {

    /**
     * Metadata fetch modes are 0 for lazy and 1 for eager, the same as the positions of "lazy" and
     * "eager" in PROPERTY_DOMAIN_METADATA_FETCH. The constructor's switch still maps them
     * explicitly, so a reordered domain array does not silently change the meaning.
     */
    public static final int METADATA_FETCH_MODE_LAZY  = 0;
    public static final int METADATA_FETCH_MODE_EAGER = METADATA_FETCH_MODE_LAZY + 1;

    // Constants for element values
    public static final int CONFIGURED_IDENTITY = 0;
    /**
     * The authentication modes are 0, 1 and 2, in the same order as the enum array passed to
     * getEnumIndex for "authenticationMode" in the constructor.
     */
    public static final int CALLER_IMPERSONATION = CONFIGURED_IDENTITY + 1;
    public static final int PRINCIPAL_MAPPING = CALLER_IMPERSONATION + 1;
    /**
     * Failure detection constants start at 1, not 0. The enum positions 0 ("SQLSTATE") and 1
     * ("TESTQUERY") are therefore translated by a switch into 1 and 2 rather than stored directly.
     */
    public static final int SQLSTATE_FAILURE_DETECTION = 1;
    public static final int TEST_QUERY_FAILURE_DETECTION = SQLSTATE_FAILURE_DETECTION + 1;

    // values from the install parameters
    private static final String INSTALL_PARAMETER_DRIVERS_DIR = "com.torvevia.datafederator.connectors.jdbc.driversDir";

    // public property names for editable properties
    private static final String PROPERTY_NAME_SUPPORTS_TABLE_CARDINALITY = "supportsTableCardinality";
    /**
     * Unlike most settings, the two cardinality flags are read from attributes of the wrapper node
     * through infoNodeHelper, in setStatisticsProperties, and not from the property sets.
     */
    private static final boolean PROPERTY_DEFAULT_SUPPORTS_TABLE_CARDINALITY = true;
    private static final String PROPERTY_NAME_SUPPORTS_COLUMN_CARDINALITY = "supportsColumnCardinality";
    private static final boolean PROPERTY_DEFAULT_SUPPORTS_COLUMN_CARDINALITY = true;

    // public property names for editable properties
    private static final String PROPERTY_NAME_CAPABILITIES                           = "capabilities";
    /**
     * A null domain is passed to propertiesHelper.getMap for the capabilities map, and a null
     * default tells getXMLCapabilities to fall back to DEFAULT_CAPABILITIES.
     */
    private static final Map<String, String> PROPERTY_DOMAIN_CAPABILITIES            = null;
    private static final String PROPERTY_DEFAULT_CAPABILITIES                        = null;
    private static final String PROPERTY_NAME_COMP_COLLATION_COMPATIBLE              = "compCollationCompatible";
    private static final boolean PROPERTY_DEFAULT_COMP_COLLATION_COMPATIBLE          = false;
    private static final String PROPERTY_NAME_SORT_COLLATION_COMPATIBLE              = "sortCollationCompatible";
    private static final boolean PROPERTY_DEFAULT_SORT_COLLATION_COMPATIBLE          = false;
    private static final String PROPERTY_NAME_SUPPORTS_SCHEMA                        = "supportsSchema";
    private static final boolean PROPERTY_DEFAULT_SUPPORTS_SCHEMA                    = true;
    private static final String PROPERTY_NAME_SUPPORTS_CATALOG                       = "supportsCatalog";
    private static final boolean PROPERTY_DEFAULT_SUPPORTS_CATALOG                   = true;
    private static final String PROPERTY_NAME_SUPPORTS_BOOLEAN                       = "supportsBoolean";
    private static final boolean PROPERTY_DEFAULT_SUPPORTS_BOOLEAN                   = false;
    private static final String PROPERTY_NAME_USE_INDEX_IN_ORDER_BY                  = "useIndexInOrderBy";
    private static final boolean PROPERTY_DEFAULT_USE_INDEX_IN_ORDER_BY              = false;
    private static final String PROPERTY_NAME_ESCAPE_IDENTIFIER_QUOTE_STRING         = "escapeIdentifierQuoteString";
    private static final String PROPERTY_DEFAULT_ESCAPE_IDENTIFIER_QUOTE_STRING      = null;
    private static final String PROPERTY_NAME_IGNORE_KEYS                            = "ignoreKeys";
    private static final boolean PROPERTY_DEFAULT_IGNORE_KEYS                        = false;
    private static final String PROPERTY_NAME_TABLE_TYPES                            = "tableTypes";
    private static final String PROPERTY_NAME_SQL_DIALECT                            = "sqlDialect";
    /**
     * When sqlDialect is absent, getEnumIndex is given -1, which getSQLDialectProperty turns into
     * the SQL92 dialect, matching this default.
     */
    private static final String PROPERTY_DEFAULT_SQL_DIALECT                         = "SQL92";
    /**
     * Position in this array is the index switched on in getSQLDialectProperty. For example
     * "ORACLE" is index 3 and yields OracleDialect, so entries can only be reordered together with
     * that switch.
     */
    private static final String[] PROPERTY_DOMAIN_SQL_DIALECT                        = new String[] { "SQL92", "SQL99", "JDBC3", "ORACLE", "SQLSERVER", "SAS" };
    private static final String PROPERTY_NAME_DATASOURCE_COMP_COLLATION              = "datasourceCompCollation";
    private static final String PROPERTY_DEFAULT_DATASOURCE_COMP_COLLATION           = null;
    private static final String PROPERTY_NAME_DATASOURCE_SORT_COLLATION              = "datasourceSortCollation";
    private static final String PROPERTY_DEFAULT_DATASOURCE_SORT_COLLATION           = null;
    private static final String PROPERTY_NAME_DATASOURCE_BINARY_COLLATION            = "datasourceBinaryCollation";
    private static final String PROPERTY_DEFAULT_DATASOURCE_BINARY_COLLATION         = null;
    private static final String PROPERTY_NAME_MAX_VALUES_IN_IN_CLAUSE                = "maxValuesInInClause";
    /**
     * Default of 0 for the IN-clause limit, read with propertiesHelper.getInt and also advertised
     * as the default in createWrapperPropertyInfo.
     */
    private static final Integer PROPERTY_DEFAULT_MAX_VALUES_IN_IN_CLAUSE            = new Integer(0);
    private static final String PROPERTY_NAME_MAX_LEVEL_OF_FUNCTION_NESTING          = "maxLevelOfFunctionNesting";
    private static final Integer PROPERTY_DEFAULT_MAX_LEVEL_OF_FUNCTION_NESTING      = new Integer(0);

    /**
     * The three numeric semi-join settings and the strategy string are read together in
     * setSemiJoinProperties and exposed through package-private getters.
     */
    private static final String PROPERTY_NAME_SEMI_JOIN_MAX_QUERIES                  = "semiJoinMaxQueries";
    private static final Integer PROPERTY_DEFAULT_SEMI_JOIN_MAX_QUERIES              = new Integer(0);
    private static final String PROPERTY_NAME_SEMI_JOIN_TEMP_TABLE_MIN_CARDINALITY   = "semiJoinTempTableMinCardinality";
    private static final Integer PROPERTY_DEFAULT_SEMI_JOIN_TEMP_TABLE_MIN_CARDINALITY = new Integer(0);
    private static final String PROPERTY_NAME_SEMI_JOIN_TEMP_TABLE_MAX_CARDINALITY   = "semiJoinTempTableMaxCardinality";
    private static final Integer PROPERTY_DEFAULT_SEMI_JOIN_TEMP_TABLE_MAX_CARDINALITY = new Integer(0);
    /**
     * The property name is plural while the constant is singular. Its value is checked by a
     * SemiJoinStrategyValueChecker registered in createWrapperPropertyInfo.
     */
    private static final String PROPERTY_NAME_SEMI_JOIN_EXECUTION_STRATEGY               = "semiJoinExecutionStrategies";
    private static final String PROPERTY_DEFAULT_SEMI_JOIN_EXECUTION_STRATEGY            = "DEFAULT";

    /**
     * Read through getZeroOrPositiveValue, so a negative idle time aborts construction.
     * DEFAULT_MAX_CONNECTION_IDLE_TIME is 60000.
     */
    private static final String PROPERTY_NAME_CONNECTION_IDLE_TIME                   = "maxConnectionIdleTime";
    private static final String PROPERTY_NAME_SUPPORTS_TEMPORARY_TABLES              = "supportsTemporaryTables";
    /**
     * Boxed Boolean defaults like this one are unboxed by getBoolean in the constructor and by
     * booleanValue() when passed to the property builder.
     */
    private static final Boolean PROPERTY_DEFAULT_SUPPORTS_TEMPORARY_TABLES         = Boolean.FALSE;
    private static final String PROPERTY_NAME_METADATA_FETCH_MODE                    = "metadataFetchMode";
    private static final String PROPERTY_DEFAULT_METADATA_FETCH_MODE                 = "lazy";
    /**
     * "lazy" at position 0 and "eager" at position 1. Any other value leaves the default index 0
     * in place or falls to the switch's default, which is lazy.
     */
    private static final String[] PROPERTY_DOMAIN_METADATA_FETCH                     = new String[] { "lazy", "eager" };
    private static final String PROPERTY_NAME_TRIM_TRAILING_SPACES                   = "trimTrailingSpaces";
    private static final Boolean PROPERTY_DEFAULT_TRIM_TRAILING_SPACES               = Boolean.FALSE;

    /**
     * For the generic database code jdbcClass must come from the wrapper node with no fallback.
     * For other codes a node value overrides the jdbcClass value from the property sets.
     */
    private static final String PROPERTY_NAME_JDBC_CLASS                             = "jdbcClass";     
    /**
     * driverLocation is a node attribute. When it is null, getDriverLocationURLs looks for drivers
     * in a folder named after the sourceType.
     */
    private static final String PROPERTY_NAME_DRIVER_LOCATION                        = "driverLocation";
    private static final String PROPERTY_DEFAULT_DRIVER_LOCATION                     = null;
    /**
     * Driver and session properties are read as maps from the property sets and copied into a
     * Properties object and a Hashtable respectively.
     */
    private static final String PROPERTY_NAME_DRIVER_PROPERTIES                      = "driverProperties";
    private static final Map<String, String> PROPERTY_DOMAIN_DRIVER_PROPERTIES       = null;
    private static final String PROPERTY_DEFAULT_DRIVER_PROPERTIES                   = null;
    private static final String PROPERTY_NAME_SESSION_PROPERTIES                     = "sessionProperties";
    private static final Map<String, String> PROPERTY_DOMAIN_SESSION_PROPERTIES      = null;
    private static final String PROPERTY_DEFAULT_SESSION_PROPERTIES                  = null;

    /**
     * These three pool settings are all read through getZeroOrPositiveValue, using the DEFAULT_*
     * int constants as fallbacks.
     */
    private static final String PROPERTY_NAME_MAX_IDLE_POOL                          = "maxIdlePools";
    private static final String PROPERTY_NAME_MAX_CONNECTIONS                        = "maxConnections";
    private static final String PROPERTY_NAME_MAX_POOL_SIZE                          = "maxPoolSize";

    /**
     * The test query defaults to null. It is stored as is and paired with the failure detection
     * mode read right after it.
     */
    private static final String PROPERTY_NAME_CONNECTION_TEST_QUERY                  = "connectionTestQuery";
    private static final String PROPERTY_DEFAULT_CONNECTION_TEST_QUERY               = null;
    private static final String PROPERTY_NAME_FAILURE_DETECTION                      = "connectionFailureDetectionOnError";
    /**
     * Position 0 maps to SQLSTATE_FAILURE_DETECTION (1) and position 1 to
     * TEST_QUERY_FAILURE_DETECTION (2).
     */
    private static final String[] PROPERTY_DOMAIN_FAILURE_DETECTION                  = new String[] { "SQLSTATE", "TESTQUERY" };
    private static final String PROPERTY_NAME_FAILURE_SQL_STATE                      = "connectionFailureSQLStates";
    /**
     * An empty list is passed as the domain for the SQL state list read through
     * propertiesHelper.getList.
     */
    private static final List<String> PROPERTY_DOMAIN_FAILURE_SQL_STATE              = Collections.emptyList();
    private static final String PROPERTY_DEFAULT_FAILURE_SQL_STATE                   = null;

    /**
     * Parameter inlining is off unless enabled in the properties.
     */
    private static final String PROPERTY_NAME_USE_PARAMETER_INLINING                 = "useParameterInlining";
    private static final Boolean PROPERTY_DEFAULT_USE_PARAMETER_INLINING                 = Boolean.FALSE;
    
    /**
     * castColumnType entries map a database type name to a JDBC type name. They are turned into
     * castedTypes by getCastedTypes before the per-database built-ins are added.
     */
    private static final String PROPERTY_NAME_CAST_COLUMN_TYPE                 	     = "castColumnType";
    private static final Map<String, String> PROPERTY_DOMAIN_CAST_COLUMN_TYPE        = null;
    private static final String PROPERTY_CAST_COLUMN_TYPE                   	     = null;

    /**
     * A non-null capabilitiesFile is rejected in getCapabilitiesFile unless the system property
     * tested there is set to true.
     */
    private static final String PROPERTY_NAME_CAPABILITIES_FILE                      = "capabilitiesFile";
    private static final String PROPERTY_DEFAULT_CAPABILITIES_FILE                   = null;
    
    private static final String PROPERTY_NAME_ENABLE_UPDATE_QUERIES                  = "enableUpdateQueries";
    /**
     * Update queries and temporary table queries are both enabled by default.
     */
    private static final Boolean PROPERTY_DEFAULT_ENABLE_UPDATE_QUERIES              = Boolean.TRUE;
    
    private static final String PROPERTY_NAME_ENABLE_TEMPORARY_TABLE_QUERIES         = "enableTemporaryTableQueries";
    private static final Boolean PROPERTY_DEFAULT_ENABLE_TEMPORARY_TABLE_QUERIES     = Boolean.TRUE;
    
    /**
     * Position in this array matches the isolation switch in the constructor: 0 is READ_COMMITTED,
     * 1 is READ_UNCOMMITTED, 2 is REPEATABLE_READ and 3 is SERIALIZABLE.
     */
    private static final String[] PROPERTY_DOMAIN_TRANSACTION_ISOLATION              = new String[] { "TRANSACTION_READ_COMMITTED", "TRANSACTION_READ_UNCOMMITTED", "TRANSACTION_REPEATABLE_READ", "TRANSACTION_SERIALIZABLE" };
    /**
     * 0 equals java.sql.Connection.TRANSACTION_NONE, which is also what the constructor stores
     * when the property is absent.
     */
    private static final Integer PROPERTY_DEFAULT_TRANSACTION_ISOLATION              = new Integer(0);

    // Default attribute values
    private static final String DEFAULT_CAPABILITIES               = "<Capabilities fullSQL=\"true\"/>";

    /**
     * The same constant serves as the default when reading defaultFetchSize and as the field's
     * initial value.
     */
    private static final String DEFAULTFETCHSIZE_PARAMETER         = "defaultFetchSize";
    private static final Integer DEFAULTFETCHSIZE_PARAMETER_VALUE    = new Integer(0);
    /**
     * These three names are read as booleans and an enum, and are also registered with the
     * property builder.
     */
    private static final String SETFETCHFORWARDDIRECTION_PARAMETER  = "setFetchForwardDirection";
    private static final String TRANSACTIONISOLATION_PARAMETER      = "transactionIsolation";
    private static final String SETREADONLY_PARAMETER               = "setReadOnly";

    /**
     * The Unicode string flag is read from the property sets and exposed through
     * getUnicodeStrings.
     */
    private static final String PROPERTY_NAME_UNICODE_STRINGS               = "unicodeStrings";
    private static final Boolean PROPERTY_DEFAULT_UNICODE_STRINGS           = Boolean.FALSE;

    private boolean useUnicodeStrings;
    
    /**
     * sasWeights is a map from table name to a decimal string. buildTableWeights parses it into
     * Long values, and the SAS dialect receives the result.
     */
    private static final String SASWEIGHTS_PARAMETER                = "sasWeights";
    private static final String PROPERTY_DEFAULT_SASWEIGHTS_PARAMETER                = null;
    
    /**
     * The compensation predicate flag is registered as editable only for the SAS database code,
     * but it is read for every source.
     */
    private static final String ADDCOMPENSATIONPREDICATES_PARAMETER = "addCompensationPredicates";
    private static final Boolean PROPERTY_DEFAULT_ADDCOMPENSATIONPREDICATES_PARAMETER     = Boolean.TRUE;

    /**
     * Non editable properties default values
     */

    private static final int DEFAULT_MAX_IDLE_POOLS          = 24;
    /**
     * Defaults for the pool settings when the property sets give no value: 24 idle pools, 0
     * connections, 32 pool entries and 60000 for idle time.
     */
    private static final int DEFAULT_MAX_CONNECTIONS         = 0;
    private static final int DEFAULT_MAX_POOL_SIZE           = 32;
    private static final int DEFAULT_MAX_CONNECTION_IDLE_TIME      = 60000;

    // non editable properties
    private String                        driverClassName                  = null; // name of the class which implements the driver
    private String                        connectionUrl                    = null; // connection URL to the DBMS server
    /**
     * Filled by getDriverLocationURLs and never null after construction; it may be empty when no
     * files are found.
     */
    private URL[]                         urls                             = null; // files need to set up class path for loading the driver
    /**
     * Always a Properties instance after construction, empty when no driverProperties were given.
     */
    private Properties                    connectionProperties             = null; // connection properties
    private String                        userName;                                // user name
    private String                        password;                                // password
    /**
     * Holds CONFIGURED_IDENTITY, CALLER_IMPERSONATION or PRINCIPAL_MAPPING, with
     * CONFIGURED_IDENTITY for an absent or unrecognized value.
     */
    private int                           authenticationMode;                      // the way to authenticate
    /**
     * An empty schema attribute is stored as null, so callers only need to test for null.
     */
    private String                        schema;                                  // default schema
    private String                        loginDomain;                             // domain name
    private int                           maxIdlePools;                            // max idle pools
    private int                           maxConnections;                          // max number of connections in a pool
    private int                           maxPoolSize;                             // max pool size
    private int                           maxConnectionIdleTime;                   // maximum time an unused connection can remain alive
    private String                        connectionTestQuery;                     // query to test the connection
    /**
     * Holds SQLSTATE_FAILURE_DETECTION (1) or TEST_QUERY_FAILURE_DETECTION (2), never 0.
     */
    private int                           connectionFailureDetectionOnError;       // the way to detect connection failure
    private List<String>                  connectionFailureSQLStates;              // some sqlstates specifying a connection failure

    // statistics support of the source
    private boolean supportsTableCardinality;
    private boolean supportsColumnCardinality;

    // values specified by the editable properties
    private boolean                       supportsBoolean;                         // true if the source natively supports the BOOLEAN type
    private boolean						  enableUpdateQueries; 					   // enables pushing Update queries in the underlying source.
    private boolean						  enableTemporaryTableQueries; 			   // enables Temporary table queries.
    private boolean                       supportsCatalog;                         // true if the source handles the catalog
    private boolean                       supportsSchema;                          // true if the source needs to use the schema name
    private boolean                       supportsTemporaryTables;                 // true if the source supports temporary tables creation
    private int                           maxValuesInInClause;                     // max number of literal which can be given inside an IN clause
    private int                           maxLevelOfFunctionNesting;

    private int                           semiJoinMaxQueries;

    private int                           semiJoinTempTableMinCardinality;

    private int                           semiJoinTempTableMaxCardinality;
    private String                        semiJoinExecutionStrategies;
    
    private String                        escapeIdentifierQuoteString;             // string that delimits the start of an escape sequence.
    private boolean                       useIndexInOrderBy;                       // index can be used to specify the columns to sort by on the underlying source.
    private boolean                       useParameterInlining;
    private boolean                       trimTrailingSpaces;                      // true if the trailing spaces are trimmed in strings in the underlying source                      
    private String                        translationFile;                         // the file used to translate function names
    /**
     * An immutable empty map when sasWeights is absent, otherwise a new HashMap of parsed Long
     * weights.
     */
    private Map<String, Long>             tableWeights;                            // SAS weights for tables of the source
    private boolean                       addCompensationPredicates;               // true if the compensation predicates should be added.
    /**
     * Null means every table type is allowed; getAllowedTableTypes never stores an empty set.
     */
    private Set<String>                   allowedTableTypes;                       // table types which must be retrieved from the meta data
    /**
     * Null when no castColumnType is given and postConfiguration adds no built-in casts for the
     * database code. Otherwise values are produced by JdbcHelper.addCastedType.
     */
    private Map<String,Integer>           castedTypes;
    private boolean                       ignoreKeys;                              // true in order to set primary and foreign keys to be ignored
    private String                        xmlCapabilities;                         // the string which contains xml describing the capabilities
    /**
     * Chosen by getSQLDialectProperty, which must run after tableWeights is set because the SAS
     * dialect is built from it.
     */
    private SQLDialect                   sqlDialect;      
    
    /**
     * -1 only until the constructor resolves sourceType.
     */
    private int                           databaseCode = -1;

    private int                           defaultFetchSize = DEFAULTFETCHSIZE_PARAMETER_VALUE.intValue();
    private int                           metadataFetchMode;
    private boolean                       setFetchForwardDirection = false;
    /**
     * Holds one of the java.sql.Connection isolation constants, with TRANSACTION_NONE when no
     * valid isolation name is given.
     */
    private int                           transactionIsolation = 0;                //  connection transaction isolation
    private boolean                       setReadOnly = false;
    /**
     * The initial empty table is replaced in the constructor by getSessionProperties.
     */
    private Hashtable<String, String>         sessionProperties = new Hashtable<String, String>();

    private String                        datasourceCompCollation;                 // collation used for comparaisons in the underlying database
    private String                        datasourceSortCollation;                 // collation sequence used for order by in the underlying database
    private String                        datasourceBinaryCollation;               // collation used for binary comparaisons
    private boolean                       compCollationCompatible;                 // T if the underlying database comparaison ordering (spaces ordering excepted) is the same as in the SAP BusinessObjects Data Federator Server
    private boolean                       sortCollationCompatible;                 // T if the underlying database sort ordering (spaces ordering excepted) is the same as in the SAP BusinessObjects Data Federator Server
    /**
     * A template with {0} and {1} placeholders chosen per database code in postConfiguration, or
     * null when the database code has no template.
     */
    private String alterSessionQuery; 

    /**
     * This class is used to helps loading the values of the nodes of a wrapper.xml file
     */
    private InfoNodeHelper                infoNodeHelper; 

    /**
     * This object helps loading the property values
     */
    private WrapperPropertiesHelper       propertiesHelper;
    /**
     * The bootstrapContext instance used for that wrapper.
     */
    private BootstrapContext        bootstrapContext; 

    /**
     * This map contains the input status (MANDATORY, OPTIONAL or NONE) of the columns
     * of each table listed in the restricted accesses.
     */
    private Map<DatabaseTableName,Map<String,Integer>> inputStats;
    /**
     * Both property sets are kept so createWrapperPropertyInfo can build its descriptions after
     * construction.
     */
    private Properties customProperties;
    private Properties defaultProperties;
    /**
     * This constructor creates a parameters object for a Jdbc wrapper, from a wrapper.xml file
     * @param wrapperInfo The wrapper.xml file
     * @param customProperties the custom properties
     * @param bootstrapContext bootstrapContext
     * @throws WrapperException 
     */
    JdbcWrapperParameters(InfoNode wrapperInfo, Properties customProperties, BootstrapContext bootstrapContext) throws WrapperException {
      
        // load the source type
        String sourceType = wrapperInfo.getAttributeValue("sourceType");
        // The source type is checked before anything else because the database code derived from
        // it selects the default property set used by every later read.
        if (sourceType == null) {
            throw JdbcWrapperExceptionHelper.undefinedParameter("sourceType");
        }
        // The code obtained here also drives the database-specific branches in
        // createWrapperPropertyInfo and postConfiguration.
        this.databaseCode = JdbcHelper.getDatabaseCode(sourceType);
        this.defaultProperties = ConfigurationManager.getConfiguration(this.databaseCode).getProperties();
        this.bootstrapContext = bootstrapContext;
        this.infoNodeHelper = new InfoNodeHelper(wrapperInfo);
        this.customProperties = customProperties;
        // The helper is given both the custom properties and the database defaults, and all later
        // propertiesHelper reads go through it.
        this.propertiesHelper = new WrapperPropertiesHelper(customProperties, defaultProperties);
        
        // Runs outside the try below, so a JdbcWrapperException from an invalid input status
        // propagates without being remapped.
        initInputStats(wrapperInfo);
               
        // get values specified by install parameters first
        String driversDir = JdbcWrapperInstallParameters.getInstance().getString(INSTALL_PARAMETER_DRIVERS_DIR);
          

        // Parameter errors raised by the helpers inside this block are converted into wrapper
        // exceptions by the two catch clauses at its end.
        try {
            /**
             * Get all attributes values of the wrapper.xml file
             */
            this.connectionUrl = this.infoNodeHelper.getString("url");
            this.userName = this.infoNodeHelper.getString("user", null);
            this.password = this.infoNodeHelper.getString("password", null);

            // check if the password is encrypted
            boolean encryptPasswordBool = this.infoNodeHelper.getBoolean("isPasswordEncrypted", false);
            // The stored password is decrypted only when isPasswordEncrypted is true and a
            // password exists. If decryption throws IllegalArgumentException, the failure is
            // traced and the stored text is kept as the password.
            if( encryptPasswordBool && password != null ) {
                TraceLog.S("Password is encrypted");
                try {
                    password = PrintableEncrypt.decrypt(password);
                } catch (IllegalArgumentException invalidParam) {
                    TraceLog.S("Invalid encrypted password");
                }
            }

            // The fallback index 0 means an absent authenticationMode gives configured identity.
            int indexAuth = this.infoNodeHelper.getEnumIndex("authenticationMode",  new String[]{"configuredIdentity", "callerImpersonation", "principalMapping"} , 0);
            switch (indexAuth) {
                case 0:
                    this.authenticationMode = CONFIGURED_IDENTITY;
                    break;
                case 1:
                    this.authenticationMode = CALLER_IMPERSONATION;
                    break;        
                case 2:
                    this.authenticationMode = PRINCIPAL_MAPPING;
                    break;                    
                default:
                    this.authenticationMode = CONFIGURED_IDENTITY;
                
            }

            this.loginDomain = this.infoNodeHelper.getString("loginDomain", null);
            this.schema = this.infoNodeHelper.getString("schema", null);

            // A schema attribute of "" becomes null; a whitespace-only schema is kept as is.
            if (this.schema != null && this.schema.equals("")) {
                this.schema = null;
            }
            
            // The database code is computed again from the sourceType attribute read through the
            // helper, with null as its fallback.
            this.databaseCode = JdbcHelper.getDatabaseCode(this.infoNodeHelper.getString("sourceType", null));
            
            // the generic JDBC source (999) has no default driver class
            if (this.databaseCode == DatabaseHelper.DATABASE_GENERIC) {
                this.driverClassName = this.infoNodeHelper.getString(PROPERTY_NAME_JDBC_CLASS);
            } else {
                this.driverClassName = this.infoNodeHelper.getString(PROPERTY_NAME_JDBC_CLASS, this.propertiesHelper.getString(PROPERTY_NAME_JDBC_CLASS));
            }
            // Read as a node attribute; passed to getDriverLocationURLs together with the drivers
            // directory from the install parameters.
            String driverLocation = this.infoNodeHelper.getString(PROPERTY_NAME_DRIVER_LOCATION, PROPERTY_DEFAULT_DRIVER_LOCATION);
            // Throws a not-allowed-parameter exception when capabilitiesFile is set outside
            // regression runs.
            String capabilitiesFile =  getCapabilitiesFile(infoNodeHelper);
            this.translationFile = this.infoNodeHelper.getString("translationFile", null);
            // get the elements list
            Map<String, String> driverProperties = this.propertiesHelper.getMap(PROPERTY_NAME_DRIVER_PROPERTIES, PROPERTY_DOMAIN_DRIVER_PROPERTIES);
            Map<String, String> sessionPropertiesMap = this.propertiesHelper.getMap(PROPERTY_NAME_SESSION_PROPERTIES, PROPERTY_DOMAIN_SESSION_PROPERTIES);
            
            // Each pool value must be zero or positive. For example a maxPoolSize of -1 makes
            // getZeroOrPositiveValue throw, and construction fails.
            this.maxIdlePools = getZeroOrPositiveValue(PROPERTY_NAME_MAX_IDLE_POOL, DEFAULT_MAX_IDLE_POOLS);
            this.maxConnections = getZeroOrPositiveValue(PROPERTY_NAME_MAX_CONNECTIONS, DEFAULT_MAX_CONNECTIONS);
            this.maxPoolSize =  getZeroOrPositiveValue(PROPERTY_NAME_MAX_POOL_SIZE, DEFAULT_MAX_POOL_SIZE);
            this.maxConnectionIdleTime = getZeroOrPositiveValue(PROPERTY_NAME_CONNECTION_IDLE_TIME, DEFAULT_MAX_CONNECTION_IDLE_TIME);
            
            this.ignoreKeys = this.propertiesHelper.getBoolean(PROPERTY_NAME_IGNORE_KEYS, PROPERTY_DEFAULT_IGNORE_KEYS);
            this.trimTrailingSpaces = this.propertiesHelper.getBoolean(PROPERTY_NAME_TRIM_TRAILING_SPACES, PROPERTY_DEFAULT_TRIM_TRAILING_SPACES);
            setStatisticsProperties();
            this.supportsCatalog = this.propertiesHelper.getBoolean(PROPERTY_NAME_SUPPORTS_CATALOG, PROPERTY_DEFAULT_SUPPORTS_CATALOG);
            this.supportsSchema = this.propertiesHelper.getBoolean(PROPERTY_NAME_SUPPORTS_SCHEMA, PROPERTY_DEFAULT_SUPPORTS_SCHEMA);
            this.supportsTemporaryTables = this.propertiesHelper.getBoolean(PROPERTY_NAME_SUPPORTS_TEMPORARY_TABLES, PROPERTY_DEFAULT_SUPPORTS_TEMPORARY_TABLES);
            this.maxValuesInInClause = this.propertiesHelper.getInt(PROPERTY_NAME_MAX_VALUES_IN_IN_CLAUSE, PROPERTY_DEFAULT_MAX_VALUES_IN_IN_CLAUSE); 
            setMaxLevelOfFunctionNestingProperty(this.propertiesHelper);
            setSemiJoinProperties(this.propertiesHelper);       
            this.escapeIdentifierQuoteString = this.propertiesHelper.getString(PROPERTY_NAME_ESCAPE_IDENTIFIER_QUOTE_STRING, PROPERTY_DEFAULT_ESCAPE_IDENTIFIER_QUOTE_STRING);  
            // Table types come from the node, not the property sets; null or an empty list later
            // means all types are allowed.
            List<String> tableTypes = this.infoNodeHelper.getList(PROPERTY_NAME_TABLE_TYPES, null);
            Map<String, String> capabilities = this.propertiesHelper.getMap(PROPERTY_NAME_CAPABILITIES, PROPERTY_DOMAIN_CAPABILITIES);
       
            this.supportsBoolean = this.propertiesHelper.getBoolean(PROPERTY_NAME_SUPPORTS_BOOLEAN, PROPERTY_DEFAULT_SUPPORTS_BOOLEAN);
            this.datasourceCompCollation = this.propertiesHelper.getString(PROPERTY_NAME_DATASOURCE_COMP_COLLATION, PROPERTY_DEFAULT_DATASOURCE_COMP_COLLATION);
            this.datasourceSortCollation = this.propertiesHelper.getString(PROPERTY_NAME_DATASOURCE_SORT_COLLATION, PROPERTY_DEFAULT_DATASOURCE_SORT_COLLATION);
            this.datasourceBinaryCollation = this.propertiesHelper.getString(PROPERTY_NAME_DATASOURCE_BINARY_COLLATION, PROPERTY_DEFAULT_DATASOURCE_BINARY_COLLATION);
            this.compCollationCompatible = this.propertiesHelper.getBoolean(PROPERTY_NAME_COMP_COLLATION_COMPATIBLE, PROPERTY_DEFAULT_COMP_COLLATION_COMPATIBLE);
            this.sortCollationCompatible = this.propertiesHelper.getBoolean(PROPERTY_NAME_SORT_COLLATION_COMPATIBLE, PROPERTY_DEFAULT_SORT_COLLATION_COMPATIBLE);
            
            this.useUnicodeStrings = this.propertiesHelper.getBoolean(PROPERTY_NAME_UNICODE_STRINGS, PROPERTY_DEFAULT_UNICODE_STRINGS);
            this.useIndexInOrderBy = this.propertiesHelper.getBoolean(PROPERTY_NAME_USE_INDEX_IN_ORDER_BY, PROPERTY_DEFAULT_USE_INDEX_IN_ORDER_BY); 
            this.defaultFetchSize = this.propertiesHelper.getInt(DEFAULTFETCHSIZE_PARAMETER, DEFAULTFETCHSIZE_PARAMETER_VALUE);
            // A fetch mode value outside "lazy" and "eager" falls back to lazy, either through the
            // default index 0 or through the switch's default.
            int indexMD = this.propertiesHelper.getEnumIndex(PROPERTY_NAME_METADATA_FETCH_MODE, PROPERTY_DOMAIN_METADATA_FETCH, 0);
            switch (indexMD) {
                case 0:
                    this.metadataFetchMode = METADATA_FETCH_MODE_LAZY;
                    break;
                case 1:
                    this.metadataFetchMode = METADATA_FETCH_MODE_EAGER;
                    break;
                default:
                    this.metadataFetchMode = METADATA_FETCH_MODE_LAZY;
            }
            // The current field values (false) serve as defaults, so these two flags stay false
            // unless a property sets them.
            this.setFetchForwardDirection = this.propertiesHelper.getBoolean(SETFETCHFORWARDDIRECTION_PARAMETER, this.setFetchForwardDirection);
            this.setReadOnly = this.propertiesHelper.getBoolean(SETREADONLY_PARAMETER, this.setReadOnly);
            this.addCompensationPredicates = this.propertiesHelper.getBoolean(ADDCOMPENSATIONPREDICATES_PARAMETER, PROPERTY_DEFAULT_ADDCOMPENSATIONPREDICATES_PARAMETER);
            // Table weights must be built before the dialect at the next step, because a SAS
            // dialect is created from this.tableWeights. A non-numeric weight throws there.
            this.tableWeights  = buildTableWeights(this.propertiesHelper.getMap(SASWEIGHTS_PARAMETER, null));
            // -1 is returned when sqlDialect is absent, and getSQLDialectProperty maps it to
            // SQL92.
            int index = this.propertiesHelper.getEnumIndex(PROPERTY_NAME_SQL_DIALECT, PROPERTY_DOMAIN_SQL_DIALECT, -1);
            this.sqlDialect = getSQLDialectProperty(index);  
            this.connectionTestQuery = this.propertiesHelper.getString(PROPERTY_NAME_CONNECTION_TEST_QUERY, PROPERTY_DEFAULT_CONNECTION_TEST_QUERY);
            // Fallback index 0 selects SQLSTATE detection when the property is absent.
            int indexFailure = this.propertiesHelper.getEnumIndex(PROPERTY_NAME_FAILURE_DETECTION, PROPERTY_DOMAIN_FAILURE_DETECTION, 0);
            switch (indexFailure) {
                case 0:
                    this.connectionFailureDetectionOnError = SQLSTATE_FAILURE_DETECTION;
                    break;
                case 1:
                    this.connectionFailureDetectionOnError = TEST_QUERY_FAILURE_DETECTION;
                    break;
                default:
                    this.connectionFailureDetectionOnError = SQLSTATE_FAILURE_DETECTION;
                    break;
                
            }
            this.connectionFailureSQLStates = this.propertiesHelper.getList(PROPERTY_NAME_FAILURE_SQL_STATE, PROPERTY_DOMAIN_FAILURE_SQL_STATE);
            this.useParameterInlining = this.propertiesHelper.getBoolean(PROPERTY_NAME_USE_PARAMETER_INLINING, PROPERTY_DEFAULT_USE_PARAMETER_INLINING);
            Map<String, String> castColumnType = this.propertiesHelper.getMap(PROPERTY_NAME_CAST_COLUMN_TYPE, PROPERTY_DOMAIN_CAST_COLUMN_TYPE);
            this.enableUpdateQueries = this.propertiesHelper.getBoolean(PROPERTY_NAME_ENABLE_UPDATE_QUERIES, PROPERTY_DEFAULT_ENABLE_UPDATE_QUERIES);
            this.enableTemporaryTableQueries = this.propertiesHelper.getBoolean(PROPERTY_NAME_ENABLE_TEMPORARY_TABLE_QUERIES, PROPERTY_DEFAULT_ENABLE_TEMPORARY_TABLE_QUERIES);
            
            // interpret the values
              
            // get the transaction isolation mode
            try {
              
                index = this.propertiesHelper.getEnumIndex(TRANSACTIONISOLATION_PARAMETER,PROPERTY_DOMAIN_TRANSACTION_ISOLATION,-1);
                // With fallback -1, an absent transactionIsolation gives TRANSACTION_NONE.
                // Positions 0 to 3 follow the order of PROPERTY_DOMAIN_TRANSACTION_ISOLATION.
                switch (index) {
                    case -1:
                        this.transactionIsolation = Connection.TRANSACTION_NONE;
                        this.transactionIsolation = Connection.TRANSACTION_NONE;
                        break;
                    case 0:
                        this.transactionIsolation = Connection.TRANSACTION_READ_COMMITTED;
                        break;
                    case 1:
                        this.transactionIsolation = Connection.TRANSACTION_READ_UNCOMMITTED;
                        break;
                    case 2:
                        this.transactionIsolation = Connection.TRANSACTION_REPEATABLE_READ;
                        break;
                    case 3:
                        this.transactionIsolation = Connection.TRANSACTION_SERIALIZABLE;
                        break;
                    default:
                        this.transactionIsolation = Connection.TRANSACTION_NONE;
                }
            } catch (InvalidParameterException e) {
                throw JdbcWrapperExceptionHelper.wrongParameterType(e.getParameterName(),e.getExpectedType(),e.getParameterValue()); 
            }     
                        
            // get the jar files urls
            this.urls = getDriverLocationURLs(driversDir, driverLocation, sourceType);
            // User casts are built before postConfiguration, so updateCastedTypes sees them and
            // never overrides a type the user already mapped.
            this.castedTypes = getCastedTypes(castColumnType);
            this.allowedTableTypes = getAllowedTableTypes(tableTypes);

            // A capabilities file, when allowed, takes precedence over the capabilities map.
            this.xmlCapabilities = getXMLCapabilities(capabilities, capabilitiesFile);            

            this.connectionProperties = getDriverProperties(driverProperties);

            this.sessionProperties = getSessionProperties(sessionPropertiesMap);
            
            // Must run last: it needs the final databaseCode and the castedTypes built just above.
            postConfiguration();
        } catch (InvalidParameterException e) {
            throw JdbcWrapperExceptionHelper.wrongParameterType(e.getParameterName(),e.getExpectedType(),e.getParameterValue()); 
        } catch (UndefinedParameterException e) {
            throw JdbcWrapperExceptionHelper.undefinedParameter(e.getParameterName());
        }
               
    }
    
    
    /**
     * @return true if the input strings are Unicode
     */
    public boolean getUnicodeStrings() {
        return this.useUnicodeStrings;
    }
    
    /**
     * The value is compared by reference to the null default, so any non-null value is rejected
     * unless Boolean.getBoolean reports the named system property as "true".
     */
    private String getCapabilitiesFile(InfoNodeHelper inh) throws JdbcWrapperException {
        String capabilitiesFile = inh.getString(PROPERTY_NAME_CAPABILITIES_FILE, PROPERTY_DEFAULT_CAPABILITIES_FILE);
        if( capabilitiesFile != PROPERTY_DEFAULT_CAPABILITIES_FILE && ! Boolean.getBoolean("leselect.tests.regression_running")) {
            TraceLog.Warning("Use of capabilitiesFile parameter is not allowed.");
            throw JdbcWrapperExceptionHelper.notAllowedParameter(PROPERTY_NAME_CAPABILITIES_FILE);
        }
        return capabilitiesFile;
    }
    
    /**
     * Creates the WrapperPropertyInfo array corresponding to the editable properties of the Jdbc wrapper
     * @param locale The locale
     * @return The Jdbc wrapper editable properties
     * @throws WrapperException 
     */
    public WrapperPropertyInfo[] createWrapperPropertyInfo(Locale locale) throws WrapperException {

        // The builder receives both property sets and the locale so each description can reflect
        // configured values and localized text.
        WrapperPropertyInfoBuilder builder = new WrapperPropertyInfoBuilder(JdbcWrapperExceptionHelper.COMPONENT, locale, this.customProperties, this.defaultProperties);
        
        try {
            // add specific property
            switch (this.databaseCode) {
                case DatabaseHelper.DATABASE_SAS:
                    builder.addPropertyInfo(PROPERTY_NAME_METADATA_FETCH_MODE, "VARCHAR", PROPERTY_DEFAULT_METADATA_FETCH_MODE);
                    builder.addPropertyInfo(SASWEIGHTS_PARAMETER, "VARCHAR", PROPERTY_DEFAULT_SASWEIGHTS_PARAMETER);
                    builder.addPropertyInfo(ADDCOMPENSATIONPREDICATES_PARAMETER, "BOOLEAN", PROPERTY_DEFAULT_ADDCOMPENSATIONPREDICATES_PARAMETER.booleanValue());
                    builder.addPropertyInfo(PROPERTY_NAME_TRIM_TRAILING_SPACES, "BOOLEAN", PROPERTY_DEFAULT_TRIM_TRAILING_SPACES.booleanValue());
                    break;
                case DatabaseHelper.DATABASE_GENERIC:
                    builder.addPropertyInfo(PROPERTY_NAME_SUPPORTS_TEMPORARY_TABLES, "BOOLEAN", PROPERTY_DEFAULT_SUPPORTS_TEMPORARY_TABLES.booleanValue());
                    builder.addPropertyInfo(PROPERTY_NAME_SUPPORTS_SCHEMA, "BOOLEAN", true);
                    builder.addPropertyInfo(PROPERTY_NAME_SUPPORTS_CATALOG, "BOOLEAN", true);
                    builder.addPropertyInfo(PROPERTY_NAME_SUPPORTS_BOOLEAN, "BOOLEAN", false);
                    break;
                default:
                    break;
            }
            
            // The remaining properties are registered for every database code.
            builder.addPropertyInfo(PROPERTY_NAME_MAX_CONNECTIONS, "NUMERIC", Integer.valueOf(DEFAULT_MAX_CONNECTIONS));
            builder.addPropertyInfo(PROPERTY_NAME_CONNECTION_IDLE_TIME, "NUMERIC", Integer.valueOf(DEFAULT_MAX_CONNECTION_IDLE_TIME));          
            builder.addPropertyInfo(PROPERTY_NAME_MAX_POOL_SIZE, "NUMERIC", Integer.valueOf(DEFAULT_MAX_POOL_SIZE));
            builder.addPropertyInfo(PROPERTY_NAME_MAX_IDLE_POOL, "NUMERIC", Integer.valueOf(DEFAULT_MAX_IDLE_POOLS));
            builder.addPropertyInfo(PROPERTY_NAME_CONNECTION_TEST_QUERY, "VARCHAR", PROPERTY_DEFAULT_CONNECTION_TEST_QUERY);
            builder.addPropertyInfo(PROPERTY_NAME_FAILURE_DETECTION, "VARCHAR", Integer.valueOf(SQLSTATE_FAILURE_DETECTION));
            builder.addPropertyInfo(PROPERTY_NAME_FAILURE_SQL_STATE, "VARCHAR", PROPERTY_DEFAULT_FAILURE_SQL_STATE);
            builder.addPropertyInfo(PROPERTY_NAME_DRIVER_PROPERTIES, "VARCHAR", PROPERTY_DEFAULT_DRIVER_PROPERTIES);
            builder.addPropertyInfo(PROPERTY_NAME_SESSION_PROPERTIES, "VARCHAR", PROPERTY_DEFAULT_SESSION_PROPERTIES);         
            builder.addPropertyInfo(PROPERTY_NAME_CAPABILITIES, "VARCHAR", PROPERTY_DEFAULT_CAPABILITIES);

 
            builder.addPropertyInfo(PROPERTY_NAME_USE_PARAMETER_INLINING, "BOOLEAN", PROPERTY_DEFAULT_USE_PARAMETER_INLINING.booleanValue());
 
            builder.addPropertyInfo(PROPERTY_NAME_CAST_COLUMN_TYPE, "VARCHAR", PROPERTY_CAST_COLUMN_TYPE);  
            
            builder.addPropertyInfo(PROPERTY_NAME_ENABLE_UPDATE_QUERIES, "BOOLEAN", PROPERTY_DEFAULT_ENABLE_UPDATE_QUERIES.booleanValue());  
            builder.addPropertyInfo(PROPERTY_NAME_ENABLE_TEMPORARY_TABLE_QUERIES, "BOOLEAN", PROPERTY_DEFAULT_ENABLE_TEMPORARY_TABLE_QUERIES.booleanValue());
            
            builder.addPropertyInfo(DEFAULTFETCHSIZE_PARAMETER, "NUMERIC", DEFAULTFETCHSIZE_PARAMETER_VALUE);
 
            builder.addPropertyInfo(PROPERTY_NAME_COMP_COLLATION_COMPATIBLE, "BOOLEAN", PROPERTY_DEFAULT_COMP_COLLATION_COMPATIBLE); 
            builder.addPropertyInfo(PROPERTY_NAME_SORT_COLLATION_COMPATIBLE, "BOOLEAN", PROPERTY_DEFAULT_SORT_COLLATION_COMPATIBLE);
           
            builder.addPropertyInfo(PROPERTY_NAME_DATASOURCE_COMP_COLLATION, "VARCHAR", PROPERTY_DEFAULT_DATASOURCE_COMP_COLLATION);
            builder.addPropertyInfo(PROPERTY_NAME_DATASOURCE_SORT_COLLATION, "VARCHAR", PROPERTY_DEFAULT_DATASOURCE_SORT_COLLATION);
            builder.addPropertyInfo(PROPERTY_NAME_DATASOURCE_BINARY_COLLATION, "VARCHAR", PROPERTY_DEFAULT_DATASOURCE_BINARY_COLLATION);
            builder.addPropertyInfo(PROPERTY_NAME_SQL_DIALECT, "VARCHAR", PROPERTY_DEFAULT_SQL_DIALECT);
            
            builder.addPropertyInfo(PROPERTY_NAME_USE_INDEX_IN_ORDER_BY, "BOOLEAN", PROPERTY_DEFAULT_USE_INDEX_IN_ORDER_BY);
            builder.addPropertyInfo(PROPERTY_NAME_ESCAPE_IDENTIFIER_QUOTE_STRING, "VARCHAR", PROPERTY_DEFAULT_ESCAPE_IDENTIFIER_QUOTE_STRING);
            builder.addPropertyInfo(PROPERTY_NAME_IGNORE_KEYS, "BOOLEAN", PROPERTY_DEFAULT_IGNORE_KEYS);
            builder.addPropertyInfo(TRANSACTIONISOLATION_PARAMETER, "NUMERIC", PROPERTY_DEFAULT_TRANSACTION_ISOLATION);
            // These two defaults come from this instance's fields, so they reflect the values read
            // by the constructor, not constant false.
            builder.addPropertyInfo(SETFETCHFORWARDDIRECTION_PARAMETER, "BOOLEAN", setFetchForwardDirection);
            builder.addPropertyInfo(SETREADONLY_PARAMETER, "BOOLEAN", setReadOnly);
            
            builder.addPropertyInfo(PROPERTY_NAME_MAX_VALUES_IN_IN_CLAUSE, "NUMERIC", PROPERTY_DEFAULT_MAX_VALUES_IN_IN_CLAUSE);
            builder.addPropertyInfo(PROPERTY_NAME_MAX_LEVEL_OF_FUNCTION_NESTING, "NUMERIC", PROPERTY_DEFAULT_MAX_LEVEL_OF_FUNCTION_NESTING);

            // semi-join strategy properties
            builder.addPropertyInfo(PROPERTY_NAME_SEMI_JOIN_MAX_QUERIES, "NUMERIC", PROPERTY_DEFAULT_SEMI_JOIN_MAX_QUERIES);
            builder.addPropertyInfo(PROPERTY_NAME_SEMI_JOIN_TEMP_TABLE_MIN_CARDINALITY, "NUMERIC", PROPERTY_DEFAULT_SEMI_JOIN_TEMP_TABLE_MIN_CARDINALITY);
            builder.addPropertyInfo(PROPERTY_NAME_SEMI_JOIN_TEMP_TABLE_MAX_CARDINALITY, "NUMERIC", PROPERTY_DEFAULT_SEMI_JOIN_TEMP_TABLE_MAX_CARDINALITY);
            // The checker is attached only to the semi-join strategy property; the other
            // properties are registered without one.
            builder.addPropertyInfo(PROPERTY_NAME_SEMI_JOIN_EXECUTION_STRATEGY, "VARCHAR", PROPERTY_DEFAULT_SEMI_JOIN_EXECUTION_STRATEGY, new SemiJoinStrategyValueChecker());

            // input string encoding properties
            builder.addPropertyInfo(PROPERTY_NAME_UNICODE_STRINGS, "BOOLEAN", PROPERTY_DEFAULT_UNICODE_STRINGS.booleanValue());
            
        } catch (UndefinedParameterException e) {
            // An undefined parameter raised by the builder is converted into the wrapper's
            // undefined-parameter exception.
            throw JdbcWrapperExceptionHelper.undefinedParameter(e.getParameterName());
        }
        return builder.getWrapperPropertyInfo();
    }
    
    /**
     * Built-in casts for the Oracle8 code, mapping database type names to JDBC type names.
     * postConfiguration applies them only where the user gave no cast for the same type.
     */
    private static final Map<String, String> DATABASE_ORACLE8_CAST_COLUMN_TYPE   = new HashMap<String, String>();
    static {
        DATABASE_ORACLE8_CAST_COLUMN_TYPE.put("FLOAT", "FLOAT");
        DATABASE_ORACLE8_CAST_COLUMN_TYPE.put("BLOB", "BLOB");
        DATABASE_ORACLE8_CAST_COLUMN_TYPE.put("NVARCHAR2", "VARCHAR");
        DATABASE_ORACLE8_CAST_COLUMN_TYPE.put("NCHAR", "VARCHAR");
    }
    
    /**
     * The same as the Oracle8 casts plus TIMESTAMP(0) to TIMESTAMP(9), each mapped to TIMESTAMP.
     * postConfiguration applies this map to both the ORACLE9 and ORACLE10 codes.
     */
    private static final Map<String, String> DATABASE_ORACLE9_CAST_COLUMN_TYPE   = new HashMap<String, String>();
    static {
        DATABASE_ORACLE9_CAST_COLUMN_TYPE.put("FLOAT", "FLOAT");
        DATABASE_ORACLE9_CAST_COLUMN_TYPE.put("BLOB", "BLOB");
        DATABASE_ORACLE9_CAST_COLUMN_TYPE.put("NVARCHAR2", "VARCHAR");
        DATABASE_ORACLE9_CAST_COLUMN_TYPE.put("NCHAR", "VARCHAR");
        DATABASE_ORACLE9_CAST_COLUMN_TYPE.put("TIMESTAMP(0)", "TIMESTAMP");
        DATABASE_ORACLE9_CAST_COLUMN_TYPE.put("TIMESTAMP(1)", "TIMESTAMP");
        DATABASE_ORACLE9_CAST_COLUMN_TYPE.put("TIMESTAMP(2)", "TIMESTAMP");
        DATABASE_ORACLE9_CAST_COLUMN_TYPE.put("TIMESTAMP(3)", "TIMESTAMP");
        DATABASE_ORACLE9_CAST_COLUMN_TYPE.put("TIMESTAMP(4)", "TIMESTAMP");
        DATABASE_ORACLE9_CAST_COLUMN_TYPE.put("TIMESTAMP(5)", "TIMESTAMP");
        DATABASE_ORACLE9_CAST_COLUMN_TYPE.put("TIMESTAMP(6)", "TIMESTAMP");
        DATABASE_ORACLE9_CAST_COLUMN_TYPE.put("TIMESTAMP(7)", "TIMESTAMP");
        DATABASE_ORACLE9_CAST_COLUMN_TYPE.put("TIMESTAMP(8)", "TIMESTAMP");
        DATABASE_ORACLE9_CAST_COLUMN_TYPE.put("TIMESTAMP(9)", "TIMESTAMP");
    }
    
    // column type casts applied to MySQL sources
    private static final Map<String, String> DATABASE_MYSQL_CAST_COLUMN_TYPE   = new HashMap<String, String>();
    static {
        // The key is lower-case "bit", so it is only skipped when the user's castColumnType
        // already has exactly that lower-case key.
        DATABASE_MYSQL_CAST_COLUMN_TYPE.put("bit", "BIT");
        
    }
    // column type casts applied to SQL Server sources
    private static final Map<String, String> DATABASE_SQLSERVER_CAST_COLUMN_TYPE   = new HashMap<String, String>();
    static {
        DATABASE_SQLSERVER_CAST_COLUMN_TYPE.put("numeric", "DECIMAL");
        // Two types map to the JDBC type name "NULL". JdbcHelper.addCastedType interprets this
        // target the same way as any other type name.
        DATABASE_SQLSERVER_CAST_COLUMN_TYPE.put("uniqueidentifier", "NULL"); 
        DATABASE_SQLSERVER_CAST_COLUMN_TYPE.put("sql_variant", "NULL");
    }
    
    /**
     * This method sets the session query syntax and updates the castedTypes parameter
     * according to the database code
     * @throws JdbcWrapperException 
     * 
     */
    private void postConfiguration() throws JdbcWrapperException {
		// The first switch picks the session statement template: Oracle codes use ALTER SESSION,
		// MySQL uses SET SESSION and SQL Server uses SET without "=". Any other code leaves null.
		switch (this.databaseCode) {
			case DatabaseHelper.DATABASE_ORACLE8:
				this.alterSessionQuery = "ALTER SESSION SET {0} = {1}";
				break;
			case DatabaseHelper.DATABASE_ORACLE9:
			case DatabaseHelper.DATABASE_ORACLE10:
				this.alterSessionQuery = "ALTER SESSION SET {0} = {1}";
				break;
			case DatabaseHelper.DATABASE_MYSQL:
				this.alterSessionQuery = "SET SESSION {0} = {1}";
				break;
			case DatabaseHelper.DATABASE_SQLSERVER:
				this.alterSessionQuery = "SET {0} {1} ";
				break;
			default :
				// wouldTrace guards the trace call so the message is only emitted when the trace
				// level is active.
				if (TraceLog.S.wouldTrace()) {
					TraceLog.S("No specific procedure to set a session parameter.");
				}
				this.alterSessionQuery = null;
		}
    	
		// The second switch adds built-in casts for the same database codes, with ORACLE9 and
		// ORACLE10 sharing one map.
		switch (this.databaseCode) {
		    case DatabaseHelper.DATABASE_MYSQL:
    			updateCastedTypes(DATABASE_MYSQL_CAST_COLUMN_TYPE);
    			break;
    		case DatabaseHelper.DATABASE_ORACLE8:
    			updateCastedTypes(DATABASE_ORACLE8_CAST_COLUMN_TYPE);
    			break;
    		case DatabaseHelper.DATABASE_ORACLE9:
    		case DatabaseHelper.DATABASE_ORACLE10:
    			updateCastedTypes(DATABASE_ORACLE9_CAST_COLUMN_TYPE);
    			break;
            case DatabaseHelper.DATABASE_SQLSERVER:
                updateCastedTypes(DATABASE_SQLSERVER_CAST_COLUMN_TYPE);
                break;     			
    		default :
    			break;
		}
	}
    
    /*
     *  Add all the casted types (unless they have already been defined by the user) in the castedTypes to the ones already in the castedTypes parameter
     */
    private void updateCastedTypes(Map map) throws JdbcWrapperException {
    	if( TraceLog.S.wouldTrace()) {
    		TraceLog.S("Checking if casted types needs to be updated for database code: " + this.databaseCode);
    	}
    	// Creates the map when the user configured no casts, so built-in casts still apply.
    	if( castedTypes == null) castedTypes = new HashMap<String, Integer>();
    	for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String databaseType = (String) entry.getKey();	
			// Keys defined by the user win. For example, on Oracle8 a user cast for "NCHAR" keeps
			// its own JDBC type and the built-in NCHAR to VARCHAR entry is skipped.
			if(! castedTypes.containsKey(databaseType)) { // add only if not already defined by user
				String jdbcType = (String) entry.getValue();	
		    	if( TraceLog.S.wouldTrace()) {
		    		TraceLog.S("Updating casted types: " + databaseType + "=" + jdbcType);
		    	}
				JdbcHelper.addCastedType(databaseType, jdbcType, castedTypes);
			}
		}
    }
    
    /**
     * With a driverLocation, URLs are resolved from it against driversDir. Otherwise they come
     * from a relative folder named after sourceType. IllegalArgumentException from Util.getURLs
     * becomes an invalid-driver-location exception that names both values.
     */
    private URL[] getDriverLocationURLs(String driversDir, String driverLocation, String sourceType) throws JdbcWrapperException {
                              
        List<URL> urls = new ArrayList<URL>();
        try {
            if (driverLocation != null) {
                TraceLog.S("Using attribute 'driverLocation'");
                urls = Util.getURLs(driversDir, driverLocation);                  
            } else { 
                TraceLog.S("Trying to load drivers from '" + sourceType + "' directory");
                File folder = new File(sourceType);
                urls = Util.getURLs(driversDir, folder );
            }
        } catch (IllegalArgumentException e) {
            throw JdbcWrapperExceptionHelper.invalidDriverLocationAttribute(driverLocation, driversDir);                            
        }
        
        // The list is copied into an exactly sized array for the class path URLs.
        URL[] result = new URL[urls.size()];
        return urls.toArray(result);
    }
    
    /**
     * Duplicates in the list collapse in the set. A null or empty list gives null, which callers
     * treat as "all table types allowed".
     */
    private Set<String> getAllowedTableTypes(List<String> tableTypes) throws JdbcWrapperException {
        Set<String> allowedTableTypes = null;
        if ( tableTypes != null ) {
            TraceLog.S("Using attribute 'tableTypes'");
            allowedTableTypes = new HashSet<String>();
            allowedTableTypes.addAll(tableTypes);
        }
        
        if ( allowedTableTypes == null || allowedTableTypes.isEmpty() ) {
            TraceLog.S("All table types are allowed"); 
            allowedTableTypes = null;
        }
        return allowedTableTypes;
    }
    
    /**
     * Returns null when no castColumnType map is given. Otherwise each entry is converted by
     * JdbcHelper.addCastedType into the new map.
     */
    private Map getCastedTypes(Map castColumnType) throws JdbcWrapperException {
        Map castedTypes = null;
        if ( castColumnType != null ) {
            TraceLog.S("Using attribute 'castColumnType'");
            castedTypes = new HashMap();
            for (Iterator it = castColumnType.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();    
                String databaseType = (String) entry.getKey();
                String jdbcType = (String) entry.getValue();
                JdbcHelper.addCastedType(databaseType, jdbcType, castedTypes);
            }
        }
        return castedTypes;    
    }
    /**
     * Reads the file line by line, appending Constants.EOL after each line. An empty file gives
     * null. The reader is closed in finally, and a close failure is only logged.
     */
    private String getXMLCapabilitiesFromFile(File file) throws JdbcWrapperException {
        TraceLog.S("Reading capabilities from file: " + file.getPath());
        StringBuffer sb = new StringBuffer();
        BufferedReader rd = null;
        try {
            rd = new BufferedReader(new FileReader(file));
            String l = null;
            while ((l = rd.readLine()) != null ) {
                sb.append(l);
                sb.append(Constants.EOL);
            }             
        } catch (FileNotFoundException e) {
            throw JdbcWrapperExceptionHelper.fileNotFound(file.getPath());
        } catch (IOException e) {
            throw JdbcWrapperExceptionHelper.cannotReadCapabilitiesFromFile(file.getPath());  
        } finally {
            if ( rd != null ) {
                try {
                    rd.close();
                } catch (IOException e) {
                    TraceLog.Error(e, "An error occurred while trying to close reader");
                }  
            }
        }
        return sb.length() == 0 ? null : sb.toString();    
    }
    
    /**
     * A capabilities file wins. Otherwise a map such as {fullSQL=true} becomes <Capabilities
     * fullSQL="true" />. Without either, DEFAULT_CAPABILITIES is used. Attribute order follows
     * HashMap iteration, so it is not fixed.
     */
    private String getXMLCapabilities(Map capabilities, String capabilitiesFile) throws JdbcWrapperException {
        String xmlCapabilities;
        if (capabilitiesFile != null) {
            TraceLog.S("Using attribute 'capabilitiesFile'");
            File file = this.bootstrapContext.getFile(capabilitiesFile);
            xmlCapabilities = getXMLCapabilitiesFromFile(file);
        } else { // capabilities from the capabilities element or the default capabilities
            Map wrapperCapabilities = null;
            if (capabilities != null) {
                TraceLog.S("Using attribute 'capabilities'");
                wrapperCapabilities = new HashMap();
                wrapperCapabilities.putAll(capabilities);
            }
            if (wrapperCapabilities == null) {
                xmlCapabilities = DEFAULT_CAPABILITIES;
                TraceLog.S("Using default xml Capabilities: " + DEFAULT_CAPABILITIES);                
            } else { // convert the map of capabilities into a string
                StringBuffer sb = new StringBuffer();
                sb.append("<Capabilities ");
                for (Iterator it = wrapperCapabilities.entrySet().iterator(); it.hasNext();) {
                    Map.Entry entry = (Map.Entry) it.next();
                    String capabilityName = (String) entry.getKey();    
                    String capabilityValue = (String) entry.getValue();
                    sb.append(capabilityName);
                    sb.append("=\"");
                    sb.append(capabilityValue);
                    sb.append("\" ");
                }
                sb.append("/>");    
                xmlCapabilities = sb.toString(); 
            }
        }
        TraceLog.S("XML Capabilities: " + xmlCapabilities);
        return xmlCapabilities;
    }
    
    /**
     * Always returns a Properties object, possibly empty, so getConnectionProperties never returns
     * null after construction.
     */
    private Properties getDriverProperties(Map driverProperties) throws JdbcWrapperException {
        Properties connectionProperties = new Properties();
        if ( driverProperties != null ) {
            TraceLog.S("Using attribute 'driverProperties'");
            connectionProperties.putAll(driverProperties);
        }      
        return connectionProperties;   
    }
    
    /**
     * Copies the session map into a Hashtable, which is empty when no sessionProperties were
     * configured.
     */
    private Hashtable getSessionProperties(Map sessionPropertiesElementsMap) throws JdbcWrapperException {
        Hashtable properties = new Hashtable();
        if ( sessionPropertiesElementsMap != null ) {
            TraceLog.S("Using attribute 'sessionProperties'");
            properties.putAll(sessionPropertiesElementsMap);
        }
        return properties;   
    }
    
    /**
     * Reads an int with a fallback and rejects negatives. A value of 0 is accepted, so 0 passes
     * unchanged.
     */
    private int getZeroOrPositiveValue(String attribute, int defaultValue) throws JdbcWrapperException, InvalidParameterException {
        int value = this.propertiesHelper.getInt(attribute, defaultValue);
        if ( value < 0) {
            throw JdbcWrapperExceptionHelper.zeroOrPositiveValueExpected(attribute, value);
        }
        return value;
    }
    
    /**
     * Absent weights give the shared immutable empty map. For example {ORDERS=1500} gives ORDERS
     * mapped to the Long 1500, while a value of "abc" throws an invalid-value exception naming
     * sasWeights and "abc".
     */
    private Map buildTableWeights(Map sasWeights) throws JdbcWrapperException {
                
        if ( sasWeights == null ) {          
            return Collections.EMPTY_MAP;
        }            
         
        Map tableWeights = new HashMap(sasWeights.size());
        for (Iterator iter = sasWeights.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            String value = (String) entry.getValue();
            try {
                Long weight = Long.valueOf(value);
                tableWeights.put(entry.getKey(), weight);
            } catch (NumberFormatException e) {
                throw JdbcWrapperExceptionHelper.invalidValueInParameter(SASWEIGHTS_PARAMETER, value);
            }
        }
        return tableWeights;    
    }

    

     /**
      * Only a non-null string that trims to length zero counts as blank, so "  " is blank and null
      * is not. The collation getters return null in both cases.
      */
     private boolean isBlank(String argument){
        return ((argument != null)&&(argument.trim().length() == 0));
    }
    
    /**
     * Fills the map describing the InputStatus attributes for each table and each column
     * @param restrictedAccessInfoNode The InfoNode describing the "RESTRICTEDACCESSES" element
     * @throws JdbcWrapperException 
     */
    private void loadInputStatus(InfoNode restrictedAccessInfoNode) throws JdbcWrapperException {
         // The structure of Input Stat is a map of tables (key type is DatabaseTableName) of maps of columns (key type is a column name, that is a string and value type is an Integer).  
        
        // follows tables
        InfoNodeEnumeration ine =restrictedAccessInfoNode.getElements("TABLE");
        // Each TABLE element becomes one entry keyed by catalog, schema and name. A later element
        // with the same three names replaces the earlier one through the TreeMap comparator.
        while (ine.hasMoreElements()) {
            InfoNode tableInfoNode = ine.nextElement();
            String catalogName = tableInfoNode.getAttributeValue("CATALOG");
            String schemaName = tableInfoNode.getAttributeValue("SCHEMA");
            String tableName = tableInfoNode.getAttributeValue("NAME");
            DatabaseTableName databaseTableName = new DatabaseTableName(catalogName,schemaName,tableName);      
            // follows columns
            InfoNodeEnumeration columnsNodes = tableInfoNode.getElements("COLUMN");
            Map<String,Integer> tableInputStats = new HashMap<String,Integer>();
            // The column map is registered before its columns are read, so a TABLE with no COLUMN
            // elements still has an empty map.
            this.inputStats.put(databaseTableName,tableInputStats);
            while (columnsNodes.hasMoreElements()) {
                InfoNode columnInfoNode = columnsNodes.nextElement();
                String columnName = columnInfoNode.getAttributeValue("NAME");
                String status = columnInfoNode.getAttributeValue("INPUTSTATUS");
                // Status matching ignores case, so "optional" is accepted. A missing or unknown
                // INPUTSTATUS throws an exception that names the status and the full column
                // location.
                if ("MANDATORY".equalsIgnoreCase(status)) {
                    tableInputStats.put(columnName,new Integer(ColumnsMetaData.INPUT_COLUMN_MANDATORY));
                }
                else if ("OPTIONAL".equalsIgnoreCase(status)) {
                    tableInputStats.put(columnName,new Integer(ColumnsMetaData.INPUT_COLUMN_OPTIONAL));
                }
                else if ("NONE".equalsIgnoreCase(status)) {
                    tableInputStats.put(columnName,new Integer(ColumnsMetaData.INPUT_COLUMN_NONE));
                }
                else {
                    throw JdbcWrapperExceptionHelper.invalidInputStatus(status,catalogName,schemaName,tableName,columnName);
                }
            }
        }
    }
    
    /**
     * Creates a Map describing the InputStatus attributes for each table and each column
     * @param wrapperInfo The InfoNode describing the wrapper, which may contain a "RESTRICTEDACCESSES" element
     * @throws JdbcWrapperException 
     */
    private void initInputStats(InfoNode wrapperInfo) throws JdbcWrapperException {
        // The structure of Input Stat is a map of tables (key type is DatabaseTableName) of maps of columns (key type is a column name, that is a string and value type is an Integer).
        
        // To have metadata table sorted hierarchically 
        this.inputStats =  new TreeMap<DatabaseTableName, Map<String, Integer>>(new Comparator<DatabaseTableName>(){
            // Orders tables with a null catalog first, then by catalog; within a catalog a null
            // schema first, then by schema; then by table name. For example (null,null,B) sorts
            // before (null,S,A), which sorts before (C,null,A). Only the sign of 2 or -2 matters.
            @Override
            public int compare(DatabaseTableName dbTable1, DatabaseTableName dbTable2){
                String catalog1 = dbTable1.getCatalog();
                String catalog2 = dbTable2.getCatalog();
                String schema1 = dbTable1.getSchema();
                String schema2 = dbTable2.getSchema();
                String table1 = dbTable1.getTable();
                String table2 = dbTable2.getTable();
                // tables without catalog are before others, then schemas
                if (catalog1 != null && catalog2 == null) {
                    return 1; // table1 is after table2
                }
                else if (catalog1 == null && catalog2 != null) {
                    return -1; // table 1 is before table2
                }
                // both catalogs are null
                else if (catalog1 == null && catalog2 == null) {
                    if (schema1 != null && schema2 == null) {
                        return 2;
                    }
                    else if (schema1 == null && schema2 != null) {
                        return -2;
                    }
                    else if (schema1 == null && schema2 == null) {
                        return table1.compareTo(table2);           
                    }
                    else if (schema1.equals(schema2)) {
                        return table1.compareTo(table2);
                    }
                    // both schemas are not null and different
                    else {
                        return schema1.compareTo(schema2);
                    }
                }
                // both catalogs are not null and equal
                else if (catalog1.equals(catalog2)) {
                    if (schema1 != null && schema2 == null) {
                        return 2;
                    }
                    else if (schema1 == null && schema2 != null) {
                        return -2;
                    }
                    else if (schema1 == null && schema2 == null) {
                        return table1.compareTo(table2);           
                    }
                    else if (schema1.equals(schema2)) {
                        return table1.compareTo(table2);
                    }
                    // both schemas are not null and different
                    else { 
                        return schema1.compareTo(schema2);
                    }
                }
                // both catalogs are not null and different
                else {
                    return catalog1.compareTo(catalog2);
                }
            }
        });
        
        // follow restricted access
        InfoNodeEnumeration ine =wrapperInfo.getElements("RESTRICTEDACCESSES");
        // Only the first RESTRICTEDACCESSES element is read. Without one the map stays empty and
        // getInputStatus returns null for every table.
        if (ine.hasMoreElements()) {
           InfoNode restrictedAccessInfoNode = ine.nextElement();
           loadInputStatus(restrictedAccessInfoNode);
        }
    }
    
    /**
     * Indices -1 and any unknown value give SQL92. All choices except SAS return a shared
     * instance; SAS gets a new dialect built from the already parsed tableWeights.
     */
    private SQLDialect getSQLDialectProperty(int index) {
        SQLDialect sqlDialect;
        switch (index) {
            case -1:
                sqlDialect = SQL92Dialect.getInstance();
                break;
            case 0:
                sqlDialect = SQL92Dialect.getInstance();
                break;
            case 1:
                sqlDialect = SQL99Dialect.getInstance();
                break;
            case 2:
                sqlDialect = JDBC3Dialect.getInstance();
                break;
            case 3:
                sqlDialect = OracleDialect.getInstance();
                break;
            case 4:
                sqlDialect = SQLServerDialect.getInstance();
                break;
            case 5:
                sqlDialect = new SASDialect(tableWeights);
                break;
            default:
                sqlDialect = SQL92Dialect.getInstance();
        }  
        return sqlDialect;
    }
    
    /**
     * All four semi-join values come from the property sets. The strategy defaults to "DEFAULT",
     * and the numeric values default to 0.
     */
    private void setSemiJoinProperties(WrapperPropertiesHelper propertiesHelper) throws InvalidParameterException {
        this.semiJoinMaxQueries = propertiesHelper.getInt(PROPERTY_NAME_SEMI_JOIN_MAX_QUERIES, PROPERTY_DEFAULT_SEMI_JOIN_MAX_QUERIES);
        this.semiJoinTempTableMinCardinality = propertiesHelper.getInt(PROPERTY_NAME_SEMI_JOIN_TEMP_TABLE_MIN_CARDINALITY, PROPERTY_DEFAULT_SEMI_JOIN_TEMP_TABLE_MIN_CARDINALITY);
        this.semiJoinTempTableMaxCardinality = propertiesHelper.getInt(PROPERTY_NAME_SEMI_JOIN_TEMP_TABLE_MAX_CARDINALITY, PROPERTY_DEFAULT_SEMI_JOIN_TEMP_TABLE_MAX_CARDINALITY);
        this.semiJoinExecutionStrategies = propertiesHelper.getString(PROPERTY_NAME_SEMI_JOIN_EXECUTION_STRATEGY, PROPERTY_DEFAULT_SEMI_JOIN_EXECUTION_STRATEGY);
    }
    
    private void setMaxLevelOfFunctionNestingProperty(WrapperPropertiesHelper propertiesHelper) throws InvalidParameterException {
        this.maxLevelOfFunctionNesting = propertiesHelper.getInt(PROPERTY_NAME_MAX_LEVEL_OF_FUNCTION_NESTING, PROPERTY_DEFAULT_MAX_LEVEL_OF_FUNCTION_NESTING); 
    }
    
    /**
     * Both flags default to true when the wrapper node has no such attribute.
     */
    private void setStatisticsProperties() throws InvalidParameterException {
        this.supportsTableCardinality = this.infoNodeHelper.getBoolean(PROPERTY_NAME_SUPPORTS_TABLE_CARDINALITY, PROPERTY_DEFAULT_SUPPORTS_TABLE_CARDINALITY);
        this.supportsColumnCardinality = this.infoNodeHelper.getBoolean(PROPERTY_NAME_SUPPORTS_COLUMN_CARDINALITY, PROPERTY_DEFAULT_SUPPORTS_COLUMN_CARDINALITY);
    }
    
    /**
     * @return Returns the urls.
     */
    public URL[] getDriverLocations() {
        // Never null after construction, but may be empty.
        return this.urls;
    }

    /**
     * @return the driverClassName
     */
    public String getDriverClassName() {
        return this.driverClassName;
    }
  
    /**
     * @return Returns the connectionUrl.
     */
    public String getConnectionUrl() {
        return this.connectionUrl;
    }

    /**
     * @return Returns the connectionProperties.
     */
    public Properties getConnectionProperties() {
        return this.connectionProperties;
    }
    
    /**
     * @return Returns the session properties.
     */
    public Hashtable<String, String> getSessionProperties() {
        return this.sessionProperties;
    }
    
    /**
     * @return Returns the userName.
     */
    public String getUserName() {
        return this.userName;
    }

    /**
     * @return Returns the password.
     */
    public String getPassword() {
        // Holds the decrypted text when decryption succeeded, otherwise the stored attribute
        // value.
        return this.password;
    }

    /**
     * @return Returns the authenticationMode.
     */
    public int getAuthenticationMode() {
        return this.authenticationMode;
    }

    /**
     * @return Returns the loginDomain.
     */
    public String getLoginDomain() {
        return this.loginDomain;
    }

    /**
     * @return Returns the maxIdlePools.
     */
    public int getMaxIdlePools() {
        return this.maxIdlePools;
    }

    /**
     * @return Returns the maxConnections.
     */
    public int getMaxConnections() {
        return this.maxConnections;
    }

    /**
     * @return Returns the maxPoolSize.
     */
    public int getMaxPoolSize() {
        return this.maxPoolSize;
    }

    /**
     * @return Returns the maxConnectionIdleTime.
     */
    public int getMaxConnectionIdleTime() {
        return this.maxConnectionIdleTime;
    }
    
    /**
     * @return Returns the connectionTestQuery.
     */
    public String getConnectionTestQuery() {
        return this.connectionTestQuery;
    }
    
    /**
     * @return Returns the connectionFailureDetectionOnError.
     */
    public int getConnectionFailureDetectionOnError() {
        // Returns 1 for SQLSTATE detection or 2 for test-query detection.
        return this.connectionFailureDetectionOnError;
    }
    
    /**
     * @return Returns the connectionFailureSQLStates.
     */
    public List<String> getConnectionFailureSQLStates() {
        return this.connectionFailureSQLStates;
    }
    
    /**
     * @return Returns the supportsBoolean.
     */
    public boolean getSupportsBoolean() {
        return this.supportsBoolean;
    }
    /**
     * @return Returns the useIndexInOrderBy.
     */
    public boolean getUseIndexInOrderBy() {
        return this.useIndexInOrderBy;
    }
    
    public boolean getEnableUpdateQueries() {
    	return this.enableUpdateQueries;
    }
    
    public boolean getEnableTemporaryTableQueries() {
    	return this.enableTemporaryTableQueries;
    }
    
    /**
     * @return Returns the trimTrailingSpaces.
     */
    public boolean getTrimTrailingSpaces() {
        return this.trimTrailingSpaces;
    }

    /**
     * @return Returns the supportsSchema.
     */
    public boolean getSupportsSchema() {
        return this.supportsSchema;
    }
    
    /**
     * @return Returns the supportsCatalog.
     */
    public boolean getSupportsCatalog() {
        return this.supportsCatalog;
    }
    
    /**
     * @return Returns the supportsTemporaryTables.
     */
    public boolean getSupportsTemporaryTables() {
        return this.supportsTemporaryTables;
    }

    /**
     * @return Returns the maxValuesInInClause.
     */
    public int getMaxValuesInInClause() {
        return this.maxValuesInInClause;
    }
    
    public int getMaxLevelOfFunctionNesting() {
        return this.maxLevelOfFunctionNesting;
    }

    int getSemiJoinMaxQueries() {
        return this.semiJoinMaxQueries;
    }
    
    int getSemiJoinTempTableMinCardinality() {
        return this.semiJoinTempTableMinCardinality;
    }
    
    int getSemiJoinTempTableMaxCardinality() {
        return this.semiJoinTempTableMaxCardinality;
    }
    
    String getSemiJoinExecutionStrategies() {
        return this.semiJoinExecutionStrategies;
    }
    

    /**
     * @return Returns the escapeIdentifierQuoteString.
     */
    public String getEscapeIdentifierQuoteString() {
        return this.escapeIdentifierQuoteString;
    }

    /**
     * @return Returns the translation file.
     */
    public String getTranslationFile() {
        return this.translationFile;
    }
    
    /**
     * @return Returns the supportsTableCardinality.
     */
    public boolean getSupportsTableCardinality() {
        return this.supportsTableCardinality;
    }
    
    /**
     * @return Returns the supportsColumnCardinality.
     */
    public boolean getSupportsColumnCardinality() {
        return this.supportsColumnCardinality;
    }

    public boolean getUseParameterInlining() {
        return this.useParameterInlining;
    }
    
    /**
     * @return Returns the tableWeights.
     */
    public Map<String, Long> getTableWeights() {
        // The returned map is immutable when no weights were configured.
        return this.tableWeights;
    }

    /**
     * @return Returns the addCompensationPredicates.
     */
    public boolean getAddCompensationPredicates() {
        return this.addCompensationPredicates;
    }
    
    /**
     * @return Returns the sqlDialect.
     */
    public SQLDialect getSQLDialect() {
        return this.sqlDialect;
    }
    
    /**
     * @return if the connection is set ReadOnly.
     */
    public boolean getSetReadOnly() {
        return this.setReadOnly;
    }
    
    /**
     * @return if the connection is set FetchForwardDirection.
     */
    public boolean getSetFetchForwardDirection() {
        return this.setFetchForwardDirection;
    }
    
    /**
     * @return Returns the defaultFetchSize.
     */
    public int getDefaultFetchSize() {
        return this.defaultFetchSize;
    }
    
    /**
     * @return Returns the metadataFetchMode.
     */
    public int getMetadataFetchMode() {
        return this.metadataFetchMode;
    }
    
    /**
     * @return Returns the transactionIsolation.
     */
    public int getTransactionIsolation() {
        // Returns a java.sql.Connection isolation constant, TRANSACTION_NONE when none was
        // configured.
        return this.transactionIsolation;
    } 

    /**
     * @return Returns the castedTypes.
     */
    public Map<String,Integer> getCastedTypes() {
        // May return null when neither the user nor the database code supplies casts.
        return this.castedTypes;
    }
    
    /**
     * @return Returns the allowedTableTypes.
     */
    public Set<String> getAllowedTableTypes() {
        // Null means no restriction on table types.
        return this.allowedTableTypes;
    }
    
    /**
     * @return Returns the databaseCode.
     */
    public int getDatabaseCode() {
        // Reflects the second resolution of sourceType in the constructor.
        return this.databaseCode;
    }


	
    /**
     * @return Returns the datasourceCompCollation.
     */
    public String getDatasourceCompCollation() {
        // A blank collation string is reported as null, so callers can treat "not set" and "blank"
        // alike.
        return isBlank(this.datasourceCompCollation) ? null : this.datasourceCompCollation;
    }
    
    /**
     * @return Returns the datasourceSortCollation.
     */
    public String getDatasourceSortCollation() {
        return isBlank(this.datasourceSortCollation) ? null :this.datasourceSortCollation;
    }
    
    /**
     * @return Returns the datasourceBinaryCollation.
     */
    public String getDatasourceBinaryCollation() {
        return isBlank(this.datasourceBinaryCollation)? null : this.datasourceBinaryCollation;
    }
    
    /**
     * @return Returns the compCollationCompatible.
     */
    public boolean getCompCollationCompatible() {
        return this.compCollationCompatible;
    }

    /**
     * @return Returns the sortCollationCompatible.
     */
    public boolean getSortCollationCompatible() {
        return this.sortCollationCompatible;
    }

    /**
     * @return Returns the schema.
     */
    public String getSchema() {
        // Null when the schema attribute was absent or empty.
        return this.schema;
    }
 
    /**
     * @return Returns the xmlCapabilities.
     */
    public String getXmlCapabilities() {
        return this.xmlCapabilities;
    }

    /**
     * @return Returns the ignoreKeys.
     */
    public boolean getIgnoreKeys() {
        return this.ignoreKeys;
    }
    
    /**
     * @return  Returns the alterSessionQuery
     */
    public String getAlterSessionQuery() {
      // Null for database codes without a session template in postConfiguration.
      return this.alterSessionQuery;
    }
    
    /**
     * Get the table input status for each column
     * @param databaseTableName The database table for which the input stats are given
     * @return a map of the ColumnName (string) - InputStatus (a constant) for the given table.
     */
    public Map<String,Integer> getInputStatus(DatabaseTableName databaseTableName)  {
        // Lookup uses the TreeMap comparator on catalog, schema and name. Tables not listed in the
        // restricted accesses return null.
        return this.inputStats.get(databaseTableName);           
    }

}
