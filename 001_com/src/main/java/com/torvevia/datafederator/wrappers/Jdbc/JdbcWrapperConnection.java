/*
 * Opens one wrapper session against a JDBC source. The constructor resolves the database login
 * according to the configured authentication mode, gets a connection pool for that login from the
 * wrapper's pool manager, and reads the driver's search string escape once. Later calls borrow
 * pooled connections only briefly. They build statements and a database-specific expression
 * translator that receives that escape and the parameter flags, and they answer text commands such
 * as PING and INFO. close() hands the pool back to the manager and undoes the connection metric
 * that the constructor incremented.
 */
package com.torvevia.datafederator.wrappers.Jdbc;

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
import com.torvevia.datafederator.wrappers.Common.Databases.DB2Capabilities;
import com.torvevia.datafederator.wrappers.Common.Databases.DataFederatorCapabilities;
import com.torvevia.datafederator.wrappers.Common.Databases.DatabaseExpressionTranslator;
import com.torvevia.datafederator.wrappers.Common.Databases.DatabaseHelper;
import com.torvevia.datafederator.wrappers.Common.Databases.JdbcExpressionTranslator;
import com.torvevia.datafederator.wrappers.Common.Databases.SQLServerCapabilities;
import com.torvevia.datafederator.wrappers.Common.Databases.SasCapabilities;
import com.torvevia.datafederator.wrappers.Common.TranslationManager;
import com.torvevia.datafederator.wrappers.Common.Translator;
import com.sap.tracelog.TraceLog;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class JdbcWrapperConnection implements WrapperConnection {

    /**
     * Single backslash, used only when reading the escape from the driver metadata throws an
     * SQLException.
     */
    private static final String DEFAULT_SEARCH_STRING_ESCAPE = "\\";

    protected JdbcWrapperParameters parameters;
    protected JdbcWrapper wrapper;
    protected WrapperPrincipal principal;
    protected BootstrapContext bootstrapContext;
    /**
     * Database login actually used to connect, which can differ from the principal's name; the
     * INFO CONNECTION command reports it.
     */
    private String dbUserName;
    /**
     * Pool obtained from the manager for the resolved user name and password; close() returns it
     * to the manager.
     */
    private JdbcConnectionPool connectionPool;
    /**
     * At most one character when read from the driver, the default backslash after a metadata
     * error, and null if the driver itself returns null.
     */
    private String searchStringEscape;
    private WrapperMetaData metadata;

    JdbcWrapperConnection(JdbcWrapperParameters parameters,
	    JdbcWrapper wrapper, WrapperPrincipal principal,
	    BootstrapContext bootstrapContext) throws WrapperException {

	this.parameters = parameters;
	this.wrapper = wrapper;
	this.principal = principal;
	this.bootstrapContext = bootstrapContext;

	// Assigned in every branch of the switch, including the default, so it is always set before
	// the pool is requested.
	String dbPassword;

	// Check what is the credential to use to connect to source
	switch (parameters.getAuthenticationMode()) {
	case JdbcWrapperParameters.CONFIGURED_IDENTITY:
	    dbUserName = parameters.getUserName();
	    dbPassword = parameters.getPassword();
	    break;
	case JdbcWrapperParameters.CALLER_IMPERSONATION:
	    try {
		CredentialService service = bootstrapContext
			.getCredentialService();
		// Caller impersonation looks up a stored credential from the principal alone; a null
		// result becomes a wrapper exception instead of a connection attempt.
		Credential credential = service.getCredential(principal);
		if (credential == null)
		    throw JdbcWrapperExceptionHelper
			    .credentialNotFoundForCallerImpersonation(principal
				    .getName());
		dbUserName = credential.getPublicCredential();
		dbPassword = credential.getPrivateCredential();
	    } catch (CredentialServiceException e) {
		// Service failures are traced and rethrown, so the constructor fails before any pool is
		// acquired.
		TraceLog.S(e, e.getMessage());
		throw JdbcWrapperExceptionHelper.reportedCredentialServiceError(e);
	    }
	    break;
	case JdbcWrapperParameters.PRINCIPAL_MAPPING:
	    // Principal mapping adds the configured login domain to the credential lookup, and a
	    // missing credential error names both the principal and the domain.
	    String loginDomain = parameters.getLoginDomain();
	    try {
		CredentialService service = bootstrapContext
			.getCredentialService();
		Credential credential = service.getCredential(principal,
			loginDomain);
		if (credential == null)
		    throw JdbcWrapperExceptionHelper
			    .credentialNotFoundForPrincipalMapping(principal
				    .getName(), loginDomain);
		dbUserName = credential.getPublicCredential();
		dbPassword = credential.getPrivateCredential();
	    } catch (CredentialServiceException e) {
		TraceLog.S(e, e.getMessage());
		throw JdbcWrapperExceptionHelper.reportedCredentialServiceError(e);
	    }
	    break;
	default:
	    // Should not happen. Considers as connectionParameters
	    TraceLog
		    .Warning("Unexpected authenticationMode code: "
			    + parameters.getAuthenticationMode()
			    + ". Ignoring and considering as 'configuredIdentity'");
	    dbUserName = parameters.getUserName();
	    dbPassword = parameters.getPassword();
	}

	// Get the connection pool corresponding to the credentials
	connectionPool = wrapper.getConnectionPoolManager().acquire(dbUserName,
		dbPassword);

	// Get search string escape from database metadata, if available
	Connection connection = connectionPool.acquire();
	// The connection is borrowed from the pool only long enough to read metadata.
	try {
	    DatabaseMetaData databaseMetaData = connection.getMetaData();
	    searchStringEscape = databaseMetaData.getSearchStringEscape();
	    // A multi-character escape is cut to its first character, for example "##" becomes "#"; a
	    // null value is kept as null.
	    if ((searchStringEscape != null) && (searchStringEscape.length() > 1))
		searchStringEscape = searchStringEscape.charAt(0) + "";
	} catch (SQLException e) {
	    // Can't get search string escape. Set to default and ignore
	    // exception. It's not crucial that action cannot be performed
	    TraceLog.S(e, "Can not get search string escape. Ignoring.");
	    searchStringEscape = DEFAULT_SEARCH_STRING_ESCAPE;

	} finally {
	    // Released in finally, so the connection returns to the pool whether or not the metadata
	    // call failed.
	    connectionPool.release(connection);
	}
	// Metadata and the connection counter are set even when the search string escape could not
	// be read.
	metadata = new JdbcWrapperMetaData(parameters, this);
	// Paired with the decrement in close().
	IntroscopeMetrics.connectionsIncrement();
    }

    // ----------------------------------------
    // WrapperConnection implementation
    // ----------------------------------------

    public String[] executeCommand(String commandLine)
	    throws JdbcWrapperException {

	return doExecuteCommand(commandLine);
    }

    public WrapperStatement createStatement() throws WrapperException {
	// The statement gets this connection so it can reach the pool and the translator settings.
	return new JdbcWrapperStatement(parameters, this);
    }

    public WrapperPreparedStatement prepareStatement(WrapperQuery sql,
	    WrapperQueryContext context) throws WrapperException {
	// The inlining parameter selects the inlined statement class; otherwise the plain prepared
	// statement class is used.
	if (parameters.getUseParameterInlining())
	    return new JdbcWrapperInlinedPreparedStatement(parameters, this,
		    sql, context);
	else
	    return new JdbcWrapperPreparedStatement(parameters, this, sql,
		    context);
    }

    public boolean supportsPreparedStatements() throws WrapperException {
	return true;
    }

    public WrapperMetaData getMetaData() throws WrapperException {
	// Built once in the constructor; every call returns the same instance.
	return metadata;
    }

    public WrapperExpressionTranslator getExpressionTranslator(
	    TranslationContext translationContext) throws WrapperException {

	// A new translator is built on every call.
	return (this.getDatabaseExpressionTranslator(translationContext));
    }

    /**
     * Returns the pool to the manager rather than closing connections, and decrements the metric
     * incremented by the constructor.
     */
    public void close() throws WrapperException {

	// Release so that connections can be reused later.
	wrapper.getConnectionPoolManager().release(connectionPool);
	IntroscopeMetrics.connectionsDecrement();
    }

    // ----------------------------------------
    // Generic methods
    // ----------------------------------------

    JdbcConnectionPool getConnectionPool() {
	return connectionPool;
    }

    JdbcWrapper getWrapper() {
	return wrapper;
    }

    String getUserName() {
	// Returns the federator principal's name, not the database login held in dbUserName.
	return principal.getName();
    }

    BootstrapContext getBootstrapContext() {
	return bootstrapContext;
    }

    String escapeSearchString(String searchString) {

	// Database specific procedure
	return DatabaseHelper.escapeWildcards(parameters.getDatabaseCode(),
		searchString, searchStringEscape);

    }

    DatabaseExpressionTranslator getDatabaseExpressionTranslator(
	    TranslationContext translationContext) throws WrapperException {

	DatabaseExpressionTranslator dbTranslator = null;

	// Create the translator from the translation file
	String translationFile = getTranslationFile();
	// Function translator loaded from the explicit translation file or from the database's default
	// file.
	Translator functionTranslator = TranslationManager.getTranslator(
		bootstrapContext, translationFile);

	// Add collation properties
	Map<String, String> properties = new HashMap<String, String>();
	properties.put("datasourceCompCollation", parameters
		.getDatasourceCompCollation());
	properties.put("datasourceSortCollation", parameters
		.getDatasourceSortCollation());
	properties.put("datasourceBinaryCollation", parameters
		.getDatasourceBinaryCollation());

	// Only the SAS translator takes this flag.
	boolean addCompensationPredicates = parameters
		.getAddCompensationPredicates();

	// Create the translator
	switch (parameters.getDatabaseCode()) {
	case DatabaseHelper.DATABASE_MSACCESS:
	    dbTranslator = new AccessCapabilities(translationContext,
		    functionTranslator);
	    break;
	case DatabaseHelper.DATABASE_DB2:
	    dbTranslator = new DB2Capabilities(translationContext,
		    functionTranslator);
	    break;
	case DatabaseHelper.DATABASE_DB2_ISERIES:
	    dbTranslator = new DB2Capabilities(translationContext,
		    functionTranslator);
	    break;
	case DatabaseHelper.DATABASE_DB2_ZSERIES:
	    dbTranslator = new DB2Capabilities(translationContext,
		    functionTranslator);
	    break;
	case DatabaseHelper.DATABASE_MYSQL:
	    dbTranslator = new MySQLCapabilities(translationContext,
		    functionTranslator, properties);
	    break;
	case DatabaseHelper.DATABASE_ORACLE8:
	    dbTranslator = new Oracle8Capabilities(translationContext,
		    functionTranslator);
	    break;
	case DatabaseHelper.DATABASE_ORACLE9:
	    dbTranslator = new Oracle9iCapabilities(translationContext,
		    functionTranslator);
	    break;
	case DatabaseHelper.DATABASE_ORACLE10:
	    dbTranslator = new Oracle9iCapabilities(translationContext,
		    functionTranslator);
	    break;
	case DatabaseHelper.DATABASE_SAS:
	    dbTranslator = new SasCapabilities(translationContext,
		    functionTranslator, addCompensationPredicates);
	    break;
	case DatabaseHelper.DATABASE_SQLSERVER:
	    dbTranslator = new SQLServerCapabilities(translationContext,
		    functionTranslator, properties);
	    break;
	case DatabaseHelper.DATABASE_SQLSERVER2005:
	    dbTranslator = new SQLServerCapabilities(translationContext,
		    functionTranslator, properties);
	    break;
	case DatabaseHelper.DATABASE_DATAFEDERATOR:
	    dbTranslator = new DataFederatorCapabilities(translationContext,
		    functionTranslator);
	    break;
	default:
	    // No specific expression translator for source. Use generic JDBC
	    if (TraceLog.S.wouldTrace())
		TraceLog.S("No specific expression translator for source, using generic JDBC driver");
	    // The generic translator gets neither the function translator nor the collation
	    // properties.
	    dbTranslator = new JdbcExpressionTranslator(translationContext);
	    break;
	}

	// Sets other translator parameters
	dbTranslator.setDialect(parameters.getSQLDialect());
	boolean supportsBoolean = parameters.getSupportsBoolean();
	dbTranslator.setSupportsBoolean(supportsBoolean);
	boolean useIndexInOrderBy = parameters.getUseIndexInOrderBy();
	dbTranslator.setUseIndexInOrderBy(useIndexInOrderBy);
	dbTranslator.setSearchStringEscape(searchStringEscape);
	dbTranslator
		.setCompCollationCompatible(parameters.getCompCollationCompatible());
	dbTranslator
		.setSortCollationCompatible(parameters.getSortCollationCompatible());
	dbTranslator.setUnicodeStrings(parameters.getUnicodeStrings());
	return dbTranslator;
    }

    String getTranslationFile() {

	String paramFile = parameters.getTranslationFile();

	// An explicit file parameter takes precedence; otherwise the default file for the database
	// code is returned.
	if (paramFile == null) {// No translation file is specified
	    int databaseCode = parameters.getDatabaseCode();
	    return DatabaseHelper.getDefaultTranslationFile(databaseCode);
	} else {// A translation file is specified => return that file
	    return paramFile;
	}
    }

    /**
     * Reads four metadata strings on a pooled connection and serializes them as an XML document
     * rooted at PingResults, with one Message element per value.
     */
    String pingInfo() throws JdbcWrapperException {

	Connection connection = connectionPool.acquire();
	String databaseProductName;
	String databaseProductVersion;
	String driverName;
	String driverVersion;

	try {
	    DatabaseMetaData databaseMetaData = connection.getMetaData();
	    databaseProductName = databaseMetaData.getDatabaseProductName();
	    databaseProductVersion = databaseMetaData.getDatabaseProductVersion();
	    driverName = databaseMetaData.getDriverName();
	    driverVersion = databaseMetaData.getDriverVersion();
	} catch (SQLException e) {
	    TraceLog.Error(e, "error : " + e.getMessage());
	    // The failing connection is reported to the pool before the finally block releases it,
	    // then the error is wrapped as a wrapper exception.
	    connectionPool.reportError(connection, e);
	    throw JdbcWrapperExceptionHelper.reportedSQLException(e);
	} finally {
	    connectionPool.release(connection);
	}

	// XML is built only after the connection has been released, so serialization holds no pooled
	// connection.
	try {
	    DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance()
		    .newDocumentBuilder();

	    Document doc = docBuilder.newDocument(); // Create XML
	    Element description = doc.createElement("PingResults");
	    doc.appendChild(description);

	    // The first message acts as a heading and carries empty text.
	    addMessage(doc, description, "Middleware and DBMS Configuration", "");
	    addMessage(doc, description, "Driver Name", driverName);
	    addMessage(doc, description, "Driver Version", driverVersion);
	    addMessage(doc, description, "DBMS Name", databaseProductName);
	    addMessage(doc, description, "DBMS Version", databaseProductVersion);

	    // Transform it to xml text
	    TransformerFactory tf = TransformerFactory.newInstance();
	    Transformer t = tf.newTransformer();
	    StringWriter xmlOut = new StringWriter();
	    StreamResult result = new StreamResult(xmlOut);
	    DOMSource source = new DOMSource(doc);
	    // Serialized with the default transformer settings.
	    t.transform(source, result);
	    return xmlOut.toString();

	} catch (ParserConfigurationException e) {
	    throw JdbcWrapperExceptionHelper.internalError("Cannot create ping results: "
		    + e.getMessage());
	} catch (TransformerException e) {

	    throw JdbcWrapperExceptionHelper.internalError("Cannot create ping results: "
		    + e.getMessage());
	}
    }

    // ----------------------------------------
    // Private Methods
    // ----------------------------------------

    private static final String[] COMMANDS = { "PING", "INFO DRIVER",
	    "INFO CONNECTION", "INFO POOL", "INFO POOLMANAGER" };

    /**
     * The first whitespace-separated token is the command and the remaining tokens are its
     * arguments, matched case-insensitively; for example "info pool" gives command "info" and
     * arguments ["pool"].
     */
    private String[] doExecuteCommand(String commandLine)
	    throws JdbcWrapperException {

	// A null or empty line is rejected before tokenizing.
	if (commandLine == null || commandLine.length() == 0)
	    throw JdbcWrapperExceptionHelper.invalidCommandLine(commandLine);

	// Tokenize the command
	StringTokenizer tokenizer = new StringTokenizer(commandLine);

	String cmd = tokenizer.nextToken();
	int count = tokenizer.countTokens();
	String[] arguments = new String[count];
	for (int index = 0; index < count; index++) {
	    arguments[index] = tokenizer.nextToken();
	}

	StringBuffer sb = new StringBuffer();

	// Execute the command
	if (cmd.equalsIgnoreCase("HELP")) {

	    // HELP takes no arguments and returns the COMMANDS array itself.
	    checkArgumentsCount(cmd, arguments, 0);
	    return COMMANDS;

	} else if (cmd.equalsIgnoreCase("PING")) {

	    // PING does not check its argument count, so any extra tokens are ignored.
	    return new String[] { pingInfo() };

	} else if (cmd.equalsIgnoreCase("INFO")) {

	    // INFO needs exactly one argument; an unknown component is reported as an invalid command
	    // line.
	    checkArgumentsCount(cmd, arguments, 1);
	    String component = arguments[0];
	    if (component.equalsIgnoreCase("DRIVER")) {
		sb.append(wrapper.getDriverInfo());
	    } else if (component.equalsIgnoreCase("CONNECTION")) {
		sb.append("User '" + principal.getName()
			+ "' connected as database user: " + dbUserName);
	    } else if (component.equalsIgnoreCase("POOL")) {
		// State of this session's pool only; POOLMANAGER reports the manager shared through the
		// wrapper.
		sb.append(this.connectionPool.getState());
	    } else if (component.equalsIgnoreCase("POOLMANAGER")) {
		sb.append(wrapper.getConnectionPoolManager().getState());
	    } else {
		throw JdbcWrapperExceptionHelper.invalidCommandLine(commandLine);
	    }
	    // INFO always answers with a single-element array.
	    return new String[] { sb.toString() };

	} else {
	    throw JdbcWrapperExceptionHelper.unknownCommand(cmd);
	}
    }

    private void checkArgumentsCount(String command, String[] arguments,
	    int count) throws JdbcWrapperException {

	// The count must match exactly; both more and fewer arguments fail.
	if (arguments.length != count)
	    throw JdbcWrapperExceptionHelper.invalidNumberOfArgumentsInCommand(command,
		    count);
    }

    /**
     * Appends a Message element with a Label attribute and the data as its text content to the
     * given parent.
     */
    private void addMessage(Document doc, Element desc, String label, String data) {

	Element parameter = doc.createElement("Message");
	parameter.setAttribute("Label", label);
	parameter.appendChild(doc.createTextNode(data));
	desc.appendChild(parameter);
    }
}
