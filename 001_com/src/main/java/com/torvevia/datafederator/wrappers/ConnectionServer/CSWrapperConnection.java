/*
 * Opens a Connection Server source for one principal. The constructor resolves the database user
 * and password from the configured authentication mode, appends them to the configured connect
 * string, and reads the job and dictionary property sets of the (network layer, dbms) profiles. It
 * then builds the metadata object, and each statement created later receives the connect string
 * and job properties. The class also picks an expression translator from the database code and
 * answers the HELP and PING commands. The connection metric goes up at the end of a successful
 * constructor and down in close.
 */
package com.torvevia.datafederator.wrappers.ConnectionServer;

import com.torvevia.connectionserver.DictionaryPropertySet;
import com.torvevia.connectionserver.Environment;
import com.torvevia.connectionserver.Job;
import com.torvevia.connectionserver.JobFactory;
import com.torvevia.connectionserver.JobPropertySet;
import com.torvevia.datafederator.spi.wrapper.BootstrapContext;
import com.torvevia.datafederator.spi.wrapper.IntroscopeMetrics;
import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperConnection;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperPreparedStatement;
import com.torvevia.datafederator.spi.wrapper.WrapperPrincipal;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryContext;
import com.torvevia.datafederator.spi.wrapper.WrapperStatement;
import com.torvevia.datafederator.spi.wrapper.service.Credential;
import com.torvevia.datafederator.spi.wrapper.service.CredentialService;
import com.torvevia.datafederator.spi.wrapper.service.CredentialServiceException;
import com.torvevia.datafederator.wrappers.Common.Databases.AccessCapabilities;
import com.torvevia.datafederator.wrappers.Common.Databases.AmazonRedshiftCapabilities;
import com.torvevia.datafederator.wrappers.Common.Databases.DB2Capabilities;
import com.torvevia.datafederator.wrappers.Common.Databases.DatabaseExpressionTranslator;
import com.torvevia.datafederator.wrappers.Common.Databases.DatabaseHelper;
import com.torvevia.datafederator.wrappers.Common.Databases.ExcelCapabilities;
import com.torvevia.datafederator.wrappers.Common.Databases.GenericCapabilities;
import com.torvevia.datafederator.wrappers.Common.Databases.GreenplumCapabilities;
import com.torvevia.datafederator.wrappers.Common.Databases.HDBCapabilities;
import com.torvevia.datafederator.wrappers.Common.Databases.HiveCapabilities;
import com.torvevia.datafederator.wrappers.Common.Databases.InformixCapabilities;
import com.torvevia.datafederator.wrappers.Common.Databases.InformixIDSCapabilities;
import com.torvevia.datafederator.wrappers.Common.Databases.MaxDBCapabilities;
import com.torvevia.datafederator.wrappers.Common.Databases.NeoviewCapabilities;
import com.torvevia.datafederator.wrappers.Common.Databases.NetezzaCapabilities;
import com.torvevia.datafederator.wrappers.Common.Databases.ODataCapabilities;
import com.torvevia.datafederator.wrappers.Common.Databases.OpenEdgeCapabilities;
import com.torvevia.datafederator.wrappers.Common.Databases.PostgreSQLCapabilities;
import com.torvevia.datafederator.wrappers.Common.Databases.SQLServerCapabilities;
import com.torvevia.datafederator.wrappers.Common.Databases.SalesforceCapabilities;
import com.torvevia.datafederator.wrappers.Common.Databases.SapERPCapabilities;
import com.torvevia.datafederator.wrappers.Common.Databases.SybaseCapabilities;
import com.torvevia.datafederator.wrappers.Common.Databases.SybaseIQCapabilities;
import com.torvevia.datafederator.wrappers.Common.Databases.SybaseSACapabilities;
import com.torvevia.datafederator.wrappers.Common.Databases.TeradataCapabilities;
import com.torvevia.datafederator.wrappers.Common.Databases.TextBOOCCapabilities;
import com.torvevia.datafederator.wrappers.Common.Databases.TextCapabilities;
import com.torvevia.datafederator.wrappers.Common.Databases.VerticaCapabilities;
import com.torvevia.datafederator.wrappers.Common.Databases.WebServiceCapabilities;
import com.torvevia.datafederator.wrappers.Common.Databases.XMLCapabilities;
import com.torvevia.datafederator.wrappers.Common.TranslationManager;
import com.torvevia.datafederator.wrappers.Common.Translator;
import com.torvevia.datafederator.wrappers.Jdbc.MySQLCapabilities;
import com.torvevia.datafederator.wrappers.Jdbc.Oracle9iCapabilities;
import com.sap.connectivity.foundation.api.CSException;
import com.sap.tracelog.TraceLog;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Connection to one Connection Server source for one principal. It holds the connect string built
 * from the configured one and the principal's database credentials, and the job and dictionary
 * property sets of the (network layer, dbms) profiles; statements and metadata create their own
 * jobs and dictionaries from them.
 */
class CSWrapperConnection implements WrapperConnection {

    /**
     * Keys of the user and password appended to the configured connect string.
     */
    private static final String CONNECT_STRING_USER = ";USER=";
    /**
     * Example: configured string "X" with user "u" and password "p" gives "X;USER=u;PASSWORD=p".
     */
    private static final String CONNECT_STRING_PASSWORD = ";PASSWORD=";

    /**
     * The answer to HELP.
     */
    private static final String[] COMMANDS = { "PING" };

    private CSWrapperParameters configuration;
    private Environment environment;
    private WrapperPrincipal principal;
    private BootstrapContext bootstrapContext;
    /**
     * The configured connect string plus any credentials, built once in the constructor.
     */
    private String connectString;
    /**
     * Passed to every statement and to the metadata. The fetch-size setting below is made on it
     * before any of them exist.
     */
    private JobPropertySet jobProperties;
    private DictionaryPropertySet dictionaryProperties;
    /**
     * Created once in the constructor and returned by every getMetaData call.
     */
    private WrapperMetaData metadata;

    CSWrapperConnection(CSWrapperParameters configuration, Environment environment,
	    WrapperPrincipal principal, BootstrapContext bootstrapContext) throws WrapperException {

	this.configuration = configuration;
	this.environment = environment;
	this.principal = principal;
	this.bootstrapContext = bootstrapContext;

	String dbUserName;
	String dbPassword;

	// Check what is the credential to use to connect to source
	switch (configuration.getAuthenticationMode()) {
	case CSWrapperParameters.CONFIGURED_IDENTITY:
	    // Uses the user and password stored in the wrapper configuration.
	    dbUserName = configuration.getUserName();
	    dbPassword = configuration.getPassword();
	    break;
	case CSWrapperParameters.CALLER_IMPERSONATION:
	    try {
		// Looks up the caller's own credential. A null result is an error that names the
		// principal.
		CredentialService service = bootstrapContext.getCredentialService();
		Credential credential = service.getCredential(principal);
		if (credential == null)
		    throw CSWrapperException.credentialNotFoundForCallerImpersonation(principal.getName());
		dbUserName = credential.getPublicCredential();
		dbPassword = credential.getPrivateCredential();
	    } catch (CredentialServiceException e) {
		// The credential service error is traced before it is wrapped, so its details reach the
		// log.
		TraceLog.S(e, e.getMessage());
		throw CSWrapperException.reportedCredentialServiceError(e);
	    }
	    break;
	case CSWrapperParameters.PRINCIPAL_MAPPING:
	    String loginDomain = configuration.getLoginDomain();
	    try {
		CredentialService service = bootstrapContext.getCredentialService();
		// Looks up the credential mapped to the principal for the configured login domain. A null
		// result is an error naming both the principal and the domain.
		Credential credential = service.getCredential(principal, loginDomain);
		if (credential == null)
		    throw CSWrapperException.credentialNotFoundForPrincipalMapping(principal.getName(), loginDomain);
		dbUserName = credential.getPublicCredential();
		dbPassword = credential.getPrivateCredential();
	    } catch (CredentialServiceException e) {
		TraceLog.S(e, e.getMessage());
		throw CSWrapperException.reportedCredentialServiceError(e);
	    }
	    break;
	default:
	    // Any other mode fails here. Both credential variables are therefore set whenever the code
	    // gets past the switch.
	    throw CSWrapperException.unsupportedCSAuthenticationMode(String.valueOf(configuration.getAuthenticationMode()));
	}

	// Connect string: the configured one, followed by the credentials when there is a user
	if (configuration.getConnectString() == null)
	    throw CSWrapperException.undefinedParameter("connectString");
	connectString = configuration.getConnectString();
	// A null or empty user leaves the configured string as it is. A null password is appended as
	// empty text, for example "X;USER=u;PASSWORD=".
	if (dbUserName != null && dbUserName.length() > 0)
	    connectString += CONNECT_STRING_USER + dbUserName + CONNECT_STRING_PASSWORD + (dbPassword == null ? "" : dbPassword);

	try {
	    // Both property sets come from the same (network layer, dbms) pair. A CSException from
	    // either is turned into a wrapper exception before any metadata is built.
	    jobProperties = environment.JobProfile(configuration.getNetworkLayer(), configuration.getDbms()).Properties();
	    dictionaryProperties = environment.DictionaryProfile(configuration.getNetworkLayer(), configuration.getDbms()).Properties();
	    // A defaultFetchSize of 0 keeps the profile's array fetch size
	    if (configuration.getDefaultFetchSize() > 0)
		jobProperties.setIntProperty("ARRAY_FETCH_SIZE", configuration.getDefaultFetchSize());
	} catch (CSException e) {
	    throw CSWrapperException.reportedCSException(e);
	}
	// The metadata gets the finished connect string and the property sets, including the fetch
	// size just set.
	metadata = new CSWrapperMetaData(this, configuration, environment, connectString, dictionaryProperties, jobProperties);
	// Reached only when every step above succeeded, so a failed constructor leaves the connection
	// count unchanged.
	IntroscopeMetrics.connectionsIncrement();
    }

    // ----------------------------------------
    // WrapperConnection implementation
    // ----------------------------------------

    public WrapperStatement createStatement() throws WrapperException {
	// Each statement is built from this connection's connect string and job properties and keeps a
	// reference to the connection.
	return new CSWrapperStatement(configuration, environment, connectString, jobProperties, this);
    }

    public WrapperPreparedStatement prepareStatement(WrapperQuery query, WrapperQueryContext context)
	    throws WrapperException {
	// A prepared statement receives the query and its context, but not a reference to this
	// connection.
	return new CSWrapperPreparedStatement(configuration, environment, connectString, jobProperties, query, context);
    }

    public boolean supportsPreparedStatements() throws WrapperException {
	return true;
    }

    public WrapperMetaData getMetaData() throws WrapperException {
	return metadata;
    }

    public WrapperExpressionTranslator getExpressionTranslator(TranslationContext translationContext)
	    throws WrapperException {

	// The function translator is loaded for the file chosen by getTranslationFile.
	Translator functionTranslator = TranslationManager.getTranslator(bootstrapContext, getTranslationFile());

	// Collation properties (SQL Server and MySQL translators)
	Map<String, String> properties = new HashMap<String, String>();
	// The three collation settings are passed only to the MySQL and SQL Server translators. The
	// other classes are built without them.
	properties.put("datasourceCompCollation", configuration.getDatasourceCompCollation());
	properties.put("datasourceSortCollation", configuration.getDatasourceSortCollation());
	properties.put("datasourceBinaryCollation", configuration.getDatasourceBinaryCollation());

	DatabaseExpressionTranslator dbTranslator;
	// Several database codes share one capabilities class, for example all SQL Server variants and
	// their OLE DB forms.
	switch (configuration.getDatabaseCode()) {
	case DatabaseHelper.DATABASE_MYSQL: case DatabaseHelper.DATABASE_MYSQL_ODBC:
	    dbTranslator = new MySQLCapabilities(translationContext, functionTranslator, properties);
	    break;
	case DatabaseHelper.DATABASE_DB2: case DatabaseHelper.DATABASE_DB2_ISERIES: case DatabaseHelper.DATABASE_DB2_ZSERIES:
	    dbTranslator = new DB2Capabilities(translationContext, functionTranslator);
	    break;
	case DatabaseHelper.DATABASE_MSACCESS:
	    dbTranslator = new AccessCapabilities(translationContext, functionTranslator);
	    break;
	case DatabaseHelper.DATABASE_ORACLE_EXADATA: case DatabaseHelper.DATABASE_ORACLE11: case DatabaseHelper.DATABASE_ORACLE10: case DatabaseHelper.DATABASE_ORACLEEBS: case DatabaseHelper.DATABASE_ORACLE12:
	    dbTranslator = new Oracle9iCapabilities(translationContext, functionTranslator);
	    break;
	case DatabaseHelper.DATABASE_SQLSERVER2005: case DatabaseHelper.DATABASE_SQLSERVER2008: case DatabaseHelper.DATABASE_SQLSERVER2005_OLEDB: case DatabaseHelper.DATABASE_SQLSERVER2008_OLEDB: case DatabaseHelper.DATABASE_SQLSERVER2012: case DatabaseHelper.DATABASE_SQLSERVER2012_OLEDB: case DatabaseHelper.DATABASE_SQLSERVER2014: case DatabaseHelper.DATABASE_SQLSERVER2014_OLEDB:
	    dbTranslator = new SQLServerCapabilities(translationContext, functionTranslator, properties);
	    break;
	case DatabaseHelper.DATABASE_SYBASE_SA: case DatabaseHelper.DATABASE_SYBASE_SA_ODBC:
	    dbTranslator = new SybaseSACapabilities(translationContext, functionTranslator);
	    break;
	case DatabaseHelper.DATABASE_TERADATA12: case DatabaseHelper.DATABASE_TERADATA13: case DatabaseHelper.DATABASE_TERADATA14: case DatabaseHelper.DATABASE_TERADATA15:
	    dbTranslator = new TeradataCapabilities(translationContext, functionTranslator);
	    break;
	case DatabaseHelper.DATABASE_NETEZZA:
	    dbTranslator = new NetezzaCapabilities(translationContext, functionTranslator);
	    break;
	case DatabaseHelper.DATABASE_INFORMIX_XPS: case DatabaseHelper.DATABASE_INFORMIX_XPS_ODBC:
	    dbTranslator = new InformixCapabilities(translationContext, functionTranslator);
	    break;
	case DatabaseHelper.DATABASE_INFORMIX_IDS: case DatabaseHelper.DATABASE_INFORMIX_IDS11: case DatabaseHelper.DATABASE_INFORMIX_IDS_ODBC: case DatabaseHelper.DATABASE_INFORMIX_IDS11_ODBC:
	    dbTranslator = new InformixIDSCapabilities(translationContext, functionTranslator);
	    break;
	case DatabaseHelper.DATABASE_SYBASE_ASIQ: case DatabaseHelper.DATABASE_SYBASE_IQ15: case DatabaseHelper.DATABASE_SYBASE_IQ16:
	    dbTranslator = new SybaseIQCapabilities(translationContext, functionTranslator);
	    break;
	case DatabaseHelper.DATABASE_SYBASE_ASE:
	    dbTranslator = new SybaseCapabilities(translationContext, functionTranslator);
	    break;
	case DatabaseHelper.DATABASE_EXCEL:
	    dbTranslator = new ExcelCapabilities(translationContext, functionTranslator);
	    break;
	case DatabaseHelper.DATABASE_NEOVIEW:
	    dbTranslator = new NeoviewCapabilities(translationContext, functionTranslator);
	    break;
	case DatabaseHelper.DATABASE_GREENPLUM3_JDBC: case DatabaseHelper.DATABASE_GREENPLUM3_ODBC: case DatabaseHelper.DATABASE_GREENPLUM4_JDBC: case DatabaseHelper.DATABASE_GREENPLUM4_ODBC:
	    dbTranslator = new GreenplumCapabilities(translationContext, functionTranslator);
	    break;
	case DatabaseHelper.DATABASE_POSTGRE_SQL: case DatabaseHelper.DATABASE_POSTGRE_SQL9:
	    dbTranslator = new PostgreSQLCapabilities(translationContext, functionTranslator);
	    break;
	case DatabaseHelper.DATABASE_PROGRESS:
	    dbTranslator = new OpenEdgeCapabilities(translationContext, functionTranslator);
	    break;
	case DatabaseHelper.DATABASE_SAP_HDB:
	    dbTranslator = new HDBCapabilities(translationContext, functionTranslator);
	    break;
	case DatabaseHelper.DATABASE_SAP_ERP:
	    dbTranslator = new SapERPCapabilities(translationContext, functionTranslator);
	    break;
	case DatabaseHelper.DATABASE_APACHE_HIVE_ON_CLOUDERA_HADOOP: case DatabaseHelper.DATABASE_APACHE_HIVE_ON_AMAZON: case DatabaseHelper.DATABASE_CLOUDERA_IMPALA:
	    dbTranslator = new HiveCapabilities(translationContext, functionTranslator);
	    break;
	case DatabaseHelper.DATABASE_XML:
	    dbTranslator = new XMLCapabilities(translationContext, functionTranslator);
	    break;
	case DatabaseHelper.DATABASE_WEBSERVICE:
	    dbTranslator = new WebServiceCapabilities(translationContext, functionTranslator);
	    break;
	case DatabaseHelper.DATABASE_MAXDB:
	    dbTranslator = new MaxDBCapabilities(translationContext, functionTranslator);
	    break;
	case DatabaseHelper.DATABASE_TEXT_FILES:
	    dbTranslator = new TextCapabilities(translationContext, functionTranslator);
	    break;
	case DatabaseHelper.DATABASE_TEXT_FILES_BO_OC:
	    dbTranslator = new TextBOOCCapabilities(translationContext, functionTranslator);
	    break;
	case DatabaseHelper.DATABASE_ODATA:
	    dbTranslator = new ODataCapabilities(translationContext, functionTranslator);
	    break;
	case DatabaseHelper.DATABASE_HP_VERTICA:
	    dbTranslator = new VerticaCapabilities(translationContext, functionTranslator);
	    break;
	case DatabaseHelper.DATABASE_SALESFORCE:
	    dbTranslator = new SalesforceCapabilities(translationContext, functionTranslator);
	    break;
	case DatabaseHelper.DATABASE_AMAZON_REDSHIFT:
	    dbTranslator = new AmazonRedshiftCapabilities(translationContext, functionTranslator);
	    break;
	default:
	    // 999: generic ODBC/JDBC datasource
	    dbTranslator = new GenericCapabilities(translationContext, functionTranslator);
	    break;
	}

	// These settings are applied to whichever class was chosen, overriding nothing the switch
	// could have set differently per database.
	dbTranslator.setDialect(configuration.getSQLDialect());
	dbTranslator.setSupportsBoolean(configuration.getSupportsBoolean());
	dbTranslator.setUseIndexInOrderBy(configuration.getUseIndexInOrderBy());
	dbTranslator.setCompCollationCompatible(configuration.getCompCollationCompatible());
	dbTranslator.setSortCollationCompatible(configuration.getSortCollationCompatible());
	dbTranslator.setUnicodeStrings(configuration.getUnicodeStrings());
	return dbTranslator;
    }

    public String[] executeCommand(String commandLine) throws WrapperException {
	// A null or blank line fails here, before the tokenizer, whose nextToken would otherwise find
	// no token.
	if (commandLine == null || commandLine.trim().length() == 0)
	    throw CSWrapperException.invalidCommandLine(commandLine);

	// Splits on whitespace. The first token is the command and count is the number of arguments
	// after it.
	StringTokenizer tokenizer = new StringTokenizer(commandLine);
	String cmd = tokenizer.nextToken();
	int count = tokenizer.countTokens();

	// Commands match regardless of case. HELP must have no arguments: "help x" fails with an
	// expected count of 0.
	if (cmd.equalsIgnoreCase("HELP")) {
	    if (count != 0)
		throw CSWrapperException.invalidNumberOfArgumentsInCommand(cmd, 0);
	    return COMMANDS;
	} else if (cmd.equalsIgnoreCase("PING")) {
	    return new String[] { pingInfo() };
	}
	// Any other command name is rejected.
	throw CSWrapperException.unknownCommand(cmd);
    }

    public void close() throws WrapperException {
	// Only the metric is updated here. Jobs are created and closed by the code that uses them.
	IntroscopeMetrics.connectionsDecrement();
    }

    // ----------------------------------------
    // Generic methods
    // ----------------------------------------

    /**
     * This returns the caller's principal name, not the database user.
     */
    String getUserName() {
	return principal.getName();
    }

    BootstrapContext getBootstrapContext() {
	return bootstrapContext;
    }

    /**
     * An explicit translation file wins over the default one of the database code.
     */
    String getTranslationFile() {
	// A null setting means the default file for the configured database code.
	String paramFile = configuration.getTranslationFile();
	if (paramFile == null)
	    return DatabaseHelper.getDefaultTranslationFile(configuration.getDatabaseCode());
	return paramFile;
    }

    /**
     * The ping answer of the middleware: an XML document of Message elements, checked to be
     * well-formed before it is handed on.
     */
    String pingInfo() throws WrapperException {
	// The job is created just for this ping and closed in the finally block whether PingInfo
	// succeeds or not.
	Job job = null;
	String pingResult;
	try {
	    // The environment must also be a JobFactory for this cast to succeed.
	    job = (Job) ((JobFactory) environment).CreateJob(connectString,
		    configuration.getNetworkLayer(), configuration.getDbms(), jobProperties);
	    pingResult = job.PingInfo();
	} catch (CSException e) {
	    TraceLog.S("CSWrapperConnection-->CSException " + e.getMessage());
	    throw CSWrapperException.reportedCSException(e);
	} finally {
	    if (job != null)
		job.close();
	}
	try {
	    // The document is parsed only to check it is well-formed, and the result is discarded. The
	    // two features turn off external general and parameter entities, so parsing does not load
	    // outside content.
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    dbf.newDocumentBuilder().parse(new InputSource(new StringReader(pingResult)));
	} catch (Exception e) {
	    // Any failure, including a null ping answer that StringReader cannot take, is reported as
	    // an XML ping-result error with the parser's message.
	    throw CSWrapperException.errorInXMLPingResult(e.getMessage());
	}
	return pingResult;
    }
}
