/*
 * Turns a wrapper's configuration into one read-only parameter object that the JCo data fetcher
 * and the rest of the wrapper query through getters. The main constructor reads connection and
 * login settings from the wrapper info node through InfoNodeHelper, and tuning settings from the
 * custom Properties through WrapperPropertiesHelper. The gateway and program-ID-mapping settings
 * fall back from the properties to the info node. It also parses the cube's central table and LINK
 * definitions into table links, then resolves the callback program ID from the current container
 * name. createWrapperPropertyInfo describes the same custom properties, with their types and
 * defaults, for a given locale.
 */
package com.torvevia.datafederator.wrappers.SapNWBI;

import com.torvevia.datafederator.spi.wrapper.BootstrapContext;
import com.torvevia.datafederator.spi.wrapper.BootstrapContextException;
import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.InfoNodeEnumeration;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperPropertyInfo;
import com.torvevia.datafederator.wrappers.Common.InfoNodeHelper;
import com.torvevia.datafederator.wrappers.Common.InvalidParameterException;
import com.torvevia.datafederator.wrappers.Common.SemiJoinStrategyValueChecker;
import com.torvevia.datafederator.wrappers.Common.UndefinedParameterException;
import com.torvevia.datafederator.wrappers.Common.WrapperPropertiesHelper;
import com.torvevia.datafederator.wrappers.Common.WrapperPropertyInfoBuilder;
import com.torvevia.datafederator.wrappers.PrintableEncrypt;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.SapNWBITableLink;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOServer.JCODataFetcherParameters;
import com.torvevia.datafederator.wrappers.XML.Commons.Tools.InfoNodeTools;
import com.sap.tracelog.TraceLog;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class SapNWBIWrapperParameters implements JCODataFetcherParameters {

	/**
	 * Used both as the fallback when reading packageSize and as the advertised default in
	 * createWrapperPropertyInfo, so the two stay in step.
	 */
	private final static int DEFAULT_PACKAGE_SIZE = 200;
	private final static boolean DEFAULT_USE_BINARY_XML = true;
	private final static Boolean DEFAULT_CHECK_UNITS = Boolean.FALSE;
	/**
	 * 10 * 1000 gives 10000, the pingTimeout used when the property is absent.
	 */
	private final static int DEFAULT_PING_TIMEOUT = 10 * 1000;
	/**
	 * Immutable empty default for the two JCo maps, so when those properties are absent the
	 * getters return an empty map instead of null.
	 */
	private final static Map<String, String> EMPTY_MAP = Collections.emptyMap();

	/**
	 * These three values double as positions in the name array passed to getEnumIndex in the
	 * constructor, so their order must match configuredIdentity, callerImpersonation,
	 * principalMapping.
	 */
	public static final int CONFIGURED_IDENTITY = 0;
	public static final int CALLER_IMPERSONATION = 1;
	public static final int PRINCIPAL_MAPPING = 2;

	private final static String PROPERTY_NAME_PACKAGE_SIZE = "packageSize";
	private final static String PROPERTY_NAME_PROGRAM_ID_MAPPING = "programIDMapping";
	/**
	 * The String null default is what the property info advertises. The Map null default on the
	 * next line is what reading uses, and a null result triggers the info-node fallback.
	 */
	private final static String PROPERTY_DEFAULT_PROGRAM_ID_MAPPING = null;
	private final static Map<String, String> PROPERTY_DEFAULT_PROGRAM_ID_MAP = null;
	private final static String PROPERTY_NAME_DEBUG_REPORT_PREFIX = "debugReportPrefix";
	private final static String PROPERTY_DEFAULT_DEBUG_REPORT_PREFIX = null;
	private final static String PROPERTY_NAME_USE_BINARY_XML = "useBinaryXML";
	private final static String PROPERTY_NAME_CHECK_UNITS = "checkUnits";
	private final static String PROPERTY_NAME_FORCED_CAPABILITIES = "forcedCapabilities";
	private final static String PROPERTY_DEFAULT_FORCED_CAPABILITIES = null;
	private final static String PROPERTY_NAME_JCO_DESTINATION_PROPERTIES = "jcoDestinationProperties";
	private final static String PROPERTY_DEFAULT_JCO_DESTINATION_PROPERTIES = null;
	private final static String PROPERTY_NAME_JCO_SERVER_PROPERTIES = "jcoServerProperties";
	private final static String PROPERTY_DEFAULT_JCO_SERVER_PROPERTIES = null;
	private final static String PROPERTY_NAME_AUTH_CHECK = "authorityCheck";
	/**
	 * A null default lets getAuthorityCheck report "not set", distinct from an explicit true or
	 * false.
	 */
	private final static Boolean PROPERTY_DEFAULT_AUTH_CHECK = null;
	private final static String PROPERTY_NAME_GATEWAY_HOST_NAME = "gatewayHostname";
	private final static String PROPERTY_DEFAULT_GATEWAY_HOST_NAME = null;
	private final static String PROPERTY_NAME_GATEWAY_SERVICE_NAME = "gatewayServiceName";
	private final static String PROPERTY_DEFAULT_GATEWAY_SERVICE_NAME = null;
	private final static String PROPERTY_NAME_PING_TIMEOUT = "pingTimeout";
	private final static String PARAMETER_NAME_DISABLE_SNC = "disableSNC";
	private final static Boolean PARAMETER_DEFAULT_DISABLE_SNC = Boolean.FALSE;
	private final static String PARAMETER_NAME_DATA_LANGUAGE = "dataLanguage";
	private final static String PROPERTY_NAME_MAX_VALUES_IN_IN_CLAUSE = "maxValuesInInClause";
	/**
	 * Zero is the default for both this and semiJoinMaxQueries below; what zero means is left to
	 * the code that reads the getters.
	 */
	private final static Integer PROPERTY_DEFAULT_MAX_VALUES_IN_IN_CLAUSE = Integer.valueOf(0);
	private final static String PROPERTY_NAME_SEMI_JOIN_MAX_QUERIES = "semiJoinMaxQueries";
	private final static Integer PROPERTY_DEFAULT_SEMI_JOIN_MAX_QUERIES = Integer.valueOf(0);
	private final static String PROPERTY_NAME_SEMI_JOIN_EXECUTION_STRATEGY = "semiJoinExecutionStrategies";
	private final static String PROPERTY_DEFAULT_SEMI_JOIN_EXECUTION_STRATEGY = "DEFAULT";
	private final static String PROPERTY_NAME_SUPPORTS_TABLE_CARDINALITY = "supportsTableCardinality";
	private final static boolean PROPERTY_DEFAULT_SUPPORTS_TABLE_CARDINALITY = true;
	private final static String PROPERTY_NAME_SUPPORTS_COLUMN_CARDINALITY = "supportsColumnCardinality";
	private final static boolean PROPERTY_DEFAULT_SUPPORTS_COLUMN_CARDINALITY = true;
	private final static String PROPERTY_NAME_ENABLE_AUTHORIZATIONS_FILTERING = "enableAuthorizationsFiltering";
	private final static boolean DEFAULT_ENABLE_AUTHORIZATIONS_FILTERING = false;

	private InfoNodeHelper infoNodeHelper;

	private WrapperPropertiesHelper propertiesHelper;

	private BootstrapContext bootstrapContext;

	private String clientName;

	private String username;

	private String password;

	private String language;

	private String hostname;

	private int systemNumber;

	private String systemID;

	private String messageServerHostname;

	private String groupName;

	/**
	 * After the main constructor runs this holds only CONFIGURED_IDENTITY, CALLER_IMPERSONATION or
	 * PRINCIPAL_MAPPING, because the switch maps any other index to the first.
	 */
	private int authenticationMode;

	private String loginDomain;

	/**
	 * JCo destination properties
	 */
	Map<String, String> jcoDestinationMap;

	/**
	 * JCo RFC Server properties
	 */
	Map<String, String> jcoServerMap;

	/**
	 * Map relating to each container used by this wrapper the RFC Server
	 * program id
	 */
	Map<String, String> programIDMap;

	/**
	 * RFC Server program id
	 */
	String programID;

	private String gatewayHostname;

	private String gatewayServiceName;

	private int packageSize;

	private String debugReportPrefix;

	private boolean supportsTableCardinality;

	/**
	 * Boxed from the primitive default when read, so after the main constructor it is non-null
	 * unless the properties helper returns null.
	 */
	private Boolean enableAuthorizationsFiltering;

	public boolean getSupportsTableCardinality() {
		return supportsTableCardinality;
	}

	@Override
	public Boolean getEnableAuthorizationsFiltering() {
		return enableAuthorizationsFiltering;
	}

	private boolean supportsColumnCardinality;

	private SapNWBIWrapperMetaData.ForcedCapabilities forcedCapabilities;
	private List<SapNWBIWrapperTableLink> wrapperTableLinks;
	private String centralTableName;
	private boolean centralTableIsTimeDep;
	private Boolean authorityCheck;
	private Boolean useBinaryXML;
	private Boolean checkUnits;
	private int pingTimeout;
	private boolean disableSNC;
	private String dataLanguage;
	private Properties customProperties;
	private int maxValuesInInClause;
	private int semiJoinMaxQueries;
	private String semiJoinExecutionStrategies;

	/**
	 * Leaves every field at its Java default (null, 0, false), with no table links list and no
	 * helpers; only the package-private constructor fills the object.
	 */
	public SapNWBIWrapperParameters() {
		super();
	}

	SapNWBIWrapperParameters(InfoNode wrapperInfo, Properties customProperties,
			BootstrapContext bootstrapContext) throws WrapperException {
		super();

		infoNodeHelper = new InfoNodeHelper(wrapperInfo);

		this.customProperties = customProperties;

		// Properties are read through this helper and the info node through infoNodeHelper; which
		// source a setting comes from decides where an administrator must set it.
		propertiesHelper = new WrapperPropertiesHelper(customProperties, null);

		this.bootstrapContext = bootstrapContext;

		// The list must exist before parseLinks runs, since parseLinks appends to it.
		wrapperTableLinks = new LinkedList();

		// Runs outside the try below, so anything thrown while parsing links is not converted by
		// the InvalidParameterException and UndefinedParameterException handlers.
		parseLinks(wrapperInfo);

		try {
			// One-argument lookups such as this one, language and systemID pass no fallback value,
			// unlike the two-argument lookups that supply null or a default.
			clientName = infoNodeHelper.getString("clientName");

			username = infoNodeHelper.getString("username", null);
			password = infoNodeHelper.getString("password", null);
			final boolean encryptPasswordBool = infoNodeHelper.getBoolean("ispasswordencrypted", false);
			// Decryption is attempted only when the flag is set and a password exists. If
			// PrintableEncrypt rejects the text with IllegalArgumentException, the stored string
			// is kept as the plain password.
			if (encryptPasswordBool && null != password) {
				TraceLog.S("Password is encrypted");
				try {
					password = PrintableEncrypt.decrypt(password);
				}
				catch (IllegalArgumentException e) {
					TraceLog.S("Invalid encrypted password. Considering non encrypted.");
				}
			}

			language = infoNodeHelper.getString("language");
			dataLanguage = infoNodeHelper.getString(PARAMETER_NAME_DATA_LANGUAGE, null);

			systemID = infoNodeHelper.getString("systemID");

			// A hostname selects the direct-connection branch and requires systemNumber; without
			// one, the message server hostname and group name are read instead.
			// isForDirectConnection depends on this choice.
			if (infoNodeHelper.getString("hostname", null) != null) {
				hostname = infoNodeHelper.getString("hostname");
				systemNumber = infoNodeHelper.getInt("systemNumber");
			}
			else {
				messageServerHostname = infoNodeHelper
						.getString("messageServerHostname");
				groupName = infoNodeHelper.getString("groupName");
			}

			// Matches the configured value against the three names and yields its position, or
			// CONFIGURED_IDENTITY as the fallback; for example "principalMapping" gives 2, which
			// the switch stores as PRINCIPAL_MAPPING.
			int index = infoNodeHelper.getEnumIndex("AUTHENTICATIONMODE",
					new String[] { "configuredIdentity",
							"callerImpersonation", "principalMapping" },
					SapNWBIWrapperParameters.CONFIGURED_IDENTITY);

			switch (index) {
			case SapNWBIWrapperParameters.CONFIGURED_IDENTITY:
				authenticationMode = SapNWBIWrapperParameters.CONFIGURED_IDENTITY;
				break;

			case SapNWBIWrapperParameters.CALLER_IMPERSONATION:
				authenticationMode = SapNWBIWrapperParameters.CALLER_IMPERSONATION;
				break;

			case SapNWBIWrapperParameters.PRINCIPAL_MAPPING:
				authenticationMode = SapNWBIWrapperParameters.PRINCIPAL_MAPPING;
				break;

			default:
				authenticationMode = SapNWBIWrapperParameters.CONFIGURED_IDENTITY;
			}

			loginDomain = infoNodeHelper.getString("LOGINDOMAIN", null);

			disableSNC = infoNodeHelper.getBoolean(PARAMETER_NAME_DISABLE_SNC,
					PARAMETER_DEFAULT_DISABLE_SNC).booleanValue();

			supportsTableCardinality = infoNodeHelper.getBoolean(
					PROPERTY_NAME_SUPPORTS_TABLE_CARDINALITY,
					PROPERTY_DEFAULT_SUPPORTS_TABLE_CARDINALITY);
			supportsColumnCardinality = infoNodeHelper.getBoolean(
					PROPERTY_NAME_SUPPORTS_COLUMN_CARDINALITY,
					PROPERTY_DEFAULT_SUPPORTS_COLUMN_CARDINALITY);

			packageSize = propertiesHelper.getInt(
					PROPERTY_NAME_PACKAGE_SIZE,
					SapNWBIWrapperParameters.DEFAULT_PACKAGE_SIZE);

			// The properties take precedence; the info node is consulted only when the properties
			// give no map. For example, no property plus an info-node mapping uses the info-node
			// mapping.
			programIDMap = propertiesHelper.getMap(
					PROPERTY_NAME_PROGRAM_ID_MAPPING,
					PROPERTY_DEFAULT_PROGRAM_ID_MAP);

			if (programIDMap == null) {
				programIDMap = infoNodeHelper.getMap(
						PROPERTY_NAME_PROGRAM_ID_MAPPING,
						null);
			}

			debugReportPrefix = propertiesHelper.getString(
					PROPERTY_NAME_DEBUG_REPORT_PREFIX,
					PROPERTY_DEFAULT_DEBUG_REPORT_PREFIX);

			useBinaryXML = propertiesHelper.getBoolean(
					PROPERTY_NAME_USE_BINARY_XML,
					SapNWBIWrapperParameters.DEFAULT_USE_BINARY_XML);
			checkUnits = propertiesHelper.getBoolean(PROPERTY_NAME_CHECK_UNITS,
					SapNWBIWrapperParameters.DEFAULT_CHECK_UNITS);

			String value = propertiesHelper.getString(
					PROPERTY_NAME_FORCED_CAPABILITIES,
					PROPERTY_DEFAULT_FORCED_CAPABILITIES);

			// An empty string counts as unset. A non-empty value must equal a ForcedCapabilities
			// constant name exactly, because Enum.valueOf throws IllegalArgumentException
			// otherwise, and that exception is not one of the two caught below.
			if (value != null && value.length() > 0) {
				forcedCapabilities = SapNWBIWrapperMetaData.ForcedCapabilities
						.valueOf(value);
			}

			jcoDestinationMap = propertiesHelper.getMap(
					PROPERTY_NAME_JCO_DESTINATION_PROPERTIES,
					SapNWBIWrapperParameters.EMPTY_MAP);

			jcoServerMap = propertiesHelper.getMap(
					PROPERTY_NAME_JCO_SERVER_PROPERTIES,
					SapNWBIWrapperParameters.EMPTY_MAP);

			authorityCheck = propertiesHelper.getBoolean(
					PROPERTY_NAME_AUTH_CHECK, PROPERTY_DEFAULT_AUTH_CHECK);

			gatewayHostname = propertiesHelper.getString(
					PROPERTY_NAME_GATEWAY_HOST_NAME,
					PROPERTY_DEFAULT_GATEWAY_HOST_NAME);

			// A blank value such as "  " is turned into null so that it falls through to the info
			// node. With "  " in the properties and "gw1" in the info node, the result is "gw1".
			if (gatewayHostname != null && gatewayHostname.trim().length() == 0)
				gatewayHostname = null;

			if (gatewayHostname == null) {
				gatewayHostname = infoNodeHelper.getString(
						PROPERTY_NAME_GATEWAY_HOST_NAME,
						null);
				// The info-node value gets the same blank check, so the field ends as either null
				// or a string with non-space content.
				if (gatewayHostname != null
						&& gatewayHostname.trim().length() == 0)
					gatewayHostname = null;
			}

			// Resolved by the same precedence and blank handling as gatewayHostname: properties
			// first, then the info node, with blank values treated as null.
			gatewayServiceName = propertiesHelper.getString(
					PROPERTY_NAME_GATEWAY_SERVICE_NAME,
					PROPERTY_DEFAULT_GATEWAY_SERVICE_NAME);

			if (gatewayServiceName != null
					&& gatewayServiceName.trim().length() == 0)
				gatewayServiceName = null;

			if (gatewayServiceName == null) {
				gatewayServiceName = infoNodeHelper.getString(
						PROPERTY_NAME_GATEWAY_SERVICE_NAME,
						null);
				if (gatewayServiceName != null
						&& gatewayServiceName.trim().length() == 0)
					gatewayServiceName = null;
			}

			pingTimeout = propertiesHelper.getInt(PROPERTY_NAME_PING_TIMEOUT,
					DEFAULT_PING_TIMEOUT);

			maxValuesInInClause = propertiesHelper.getInt(
					PROPERTY_NAME_MAX_VALUES_IN_IN_CLAUSE,
					PROPERTY_DEFAULT_MAX_VALUES_IN_IN_CLAUSE).intValue();

			semiJoinMaxQueries = propertiesHelper.getInt(
					PROPERTY_NAME_SEMI_JOIN_MAX_QUERIES,
					PROPERTY_DEFAULT_SEMI_JOIN_MAX_QUERIES).intValue();

			semiJoinExecutionStrategies = propertiesHelper.getString(
					PROPERTY_NAME_SEMI_JOIN_EXECUTION_STRATEGY, PROPERTY_DEFAULT_SEMI_JOIN_EXECUTION_STRATEGY);

			enableAuthorizationsFiltering = propertiesHelper
					.getBoolean(
							PROPERTY_NAME_ENABLE_AUTHORIZATIONS_FILTERING,
							DEFAULT_ENABLE_AUTHORIZATIONS_FILTERING);
		} catch (InvalidParameterException e) {
			throw SapNWBIWrapperExceptionHelper.wrongParameterType(
					e.getParameterName(), e.getExpectedType(),
					e.getParameterValue());
		} catch (UndefinedParameterException e) {
			throw SapNWBIWrapperExceptionHelper
					.undefinedParameter(e.getParameterName());
		}

		// A mapping, once present, must contain the current container. For example, with mapping
		// {A=P1} and container B the constructor throws noRFCDestinationDefined; with no mapping
		// at all, programID stays null and the container name is never requested.
		if (programIDMap != null) {
			String containerName;
			try {
				containerName = bootstrapContext.getContainerName();
			} catch (BootstrapContextException e) {
				throw SapNWBIWrapperExceptionHelper
						.failedToRetrieveContainerName(e);
			}

			programID = programIDMap.get(containerName);
			if (programID == null) {
				throw SapNWBIWrapperExceptionHelper
						.noRFCDestinationDefined(containerName);
			}
		} else {
			programID = null;
		}
	}

	/**
	 * Builds a fresh builder on each call and registers every custom property with its type name
	 * and the same default the constructor reads with, in a fixed order. The result is the
	 * builder's property info array for the given locale.
	 */
	public WrapperPropertyInfo[] createWrapperPropertyInfo(Locale locale)
			throws WrapperException {
		WrapperPropertyInfoBuilder builder = new WrapperPropertyInfoBuilder(
				SapNWBIWrapperExceptionHelper.COMPONENT, locale,
				customProperties, null);
		try {
			builder.addPropertyInfo(PROPERTY_NAME_PACKAGE_SIZE, "NUMERIC",
					SapNWBIWrapperParameters.DEFAULT_PACKAGE_SIZE);

			builder.addPropertyInfo(PROPERTY_NAME_PROGRAM_ID_MAPPING,
					"VARCHAR", PROPERTY_DEFAULT_PROGRAM_ID_MAPPING);

			builder.addPropertyInfo(PROPERTY_NAME_DEBUG_REPORT_PREFIX,
					"VARCHAR", PROPERTY_DEFAULT_DEBUG_REPORT_PREFIX);

			builder.addPropertyInfo(PROPERTY_NAME_USE_BINARY_XML, "BOOLEAN",
					SapNWBIWrapperParameters.DEFAULT_USE_BINARY_XML);

			builder.addPropertyInfo(PROPERTY_NAME_CHECK_UNITS, "BOOLEAN",
					SapNWBIWrapperParameters.DEFAULT_CHECK_UNITS.booleanValue());

			builder.addPropertyInfo(PROPERTY_NAME_FORCED_CAPABILITIES,
					"VARCHAR", PROPERTY_DEFAULT_FORCED_CAPABILITIES);

			builder.addPropertyInfo(PROPERTY_NAME_JCO_DESTINATION_PROPERTIES,
					"VARCHAR", PROPERTY_DEFAULT_JCO_DESTINATION_PROPERTIES);

			builder.addPropertyInfo(PROPERTY_NAME_JCO_SERVER_PROPERTIES,
					"VARCHAR", PROPERTY_DEFAULT_JCO_SERVER_PROPERTIES);

			// A null String literal is passed instead of the Boolean constant because calling
			// booleanValue on the null constant would throw NullPointerException; the String
			// overload records the property with no default.
			if (PROPERTY_DEFAULT_AUTH_CHECK == null) {
				String propertyDefaultAuthCheck = null;
				builder.addPropertyInfo(PROPERTY_NAME_AUTH_CHECK, "BOOLEAN",
						propertyDefaultAuthCheck);
			} else {
				builder.addPropertyInfo(PROPERTY_NAME_AUTH_CHECK, "BOOLEAN",
						PROPERTY_DEFAULT_AUTH_CHECK.booleanValue());
			}

			builder.addPropertyInfo(PROPERTY_NAME_GATEWAY_HOST_NAME, "VARCHAR",
					PROPERTY_DEFAULT_GATEWAY_HOST_NAME);

			builder.addPropertyInfo(PROPERTY_NAME_GATEWAY_SERVICE_NAME,
					"VARCHAR", PROPERTY_DEFAULT_GATEWAY_SERVICE_NAME);

			builder.addPropertyInfo(PROPERTY_NAME_PING_TIMEOUT, "NUMERIC",
					SapNWBIWrapperParameters.DEFAULT_PING_TIMEOUT);

			builder.addPropertyInfo(PROPERTY_NAME_MAX_VALUES_IN_IN_CLAUSE,
					"NUMERIC", PROPERTY_DEFAULT_MAX_VALUES_IN_IN_CLAUSE);

			builder.addPropertyInfo(PROPERTY_NAME_SEMI_JOIN_MAX_QUERIES,
					"NUMERIC", PROPERTY_DEFAULT_SEMI_JOIN_MAX_QUERIES);

			// The strategy property alone gets a value checker, so values outside what
			// SemiJoinStrategyValueChecker accepts can be rejected at this level.
			builder.addPropertyInfo(
					PROPERTY_NAME_SEMI_JOIN_EXECUTION_STRATEGY,
					"VARCHAR",
					PROPERTY_DEFAULT_SEMI_JOIN_EXECUTION_STRATEGY,
					new SemiJoinStrategyValueChecker());

			builder.addPropertyInfo(
					PROPERTY_NAME_ENABLE_AUTHORIZATIONS_FILTERING,
					"BOOLEAN", DEFAULT_ENABLE_AUTHORIZATIONS_FILTERING);

		} catch (UndefinedParameterException e) {
			throw SapNWBIWrapperExceptionHelper.undefinedParameter(e
					.getParameterName());
		}
		return builder.getWrapperPropertyInfo();
	}

	public String getClientName() {
		return clientName;
	}

	public String getLanguage() {
		return language;
	}

	public String getHostname() {
		return hostname;
	}

	public int getSystemNumber() {
		return systemNumber;
	}

	public String getUserName() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getMessageServerHostname() {
		return messageServerHostname;
	}

	public String getSystemID() {
		return systemID;
	}

	public String getGroupName() {
		return groupName;
	}

	public Map<String, String> getJcoDestinationMap() {
		return jcoDestinationMap;
	}

	public Map<String, String> getJcoServerMap() {
		return jcoServerMap;
	}

	/**
	 * True exactly when the constructor took the hostname and systemNumber branch; otherwise the
	 * message server and group name are the connection settings.
	 */
	public boolean isForDirectConnection() {
		return hostname != null;
	}

	/**
	 * Return RFC Server Side host name or IP<br>
	 * Taken from the custom properties if set, else from the wrapper parameters
	 *
	 * @return host name
	 */
	@Override
	public String getGatewayHostname() {
		return gatewayHostname;
	}

	/**
	 * Return RFC Server Side service name <br>
	 * Taken from the custom properties if set, else from the wrapper parameters
	 *
	 * @return service Name
	 */
	@Override
	public String getGatewayServiceName() {
		return gatewayServiceName;
	}

	/**
	 * Return RFC Server Side ProgramID (or null if not defined)<br>
	 * The container name is used to map the programID
	 *
	 * @return programID
	 */
	public String getCallbackServerProgramID() {
		return programID;
	}

	public boolean getSupportsColumnCardinality() {
		return supportsColumnCardinality;
	}

	@Override
	public String getDebugReportPrefix() {
		return debugReportPrefix;
	}

	/**
	 * gets a table filter
	 *
	 * @return the filter of sap table (null = no filter = all tables)
	 */
	public Set<String> getTableFilter() {
		// Always null, which the contract above defines as no filter, so every table is included.
		return null;
	}

	/**
	 * @return optional capabilities forced by the user
	 */
	public SapNWBIWrapperMetaData.ForcedCapabilities getForcedCapabilities() {
		return forcedCapabilities;
	}

	@Override
	public int getPackageSize() {
		return packageSize;
	}

	/**
	 * Reads the optional central table and then each LINK under PARAMETERS/CUBEDEFINITION/LINKS,
	 * turning each link that has a JOIN into a SapNWBIWrapperTableLink appended to
	 * wrapperTableLinks. Calling it again appends more links rather than replacing them.
	 */
	public void parseLinks(InfoNode wrapperInfo) {
		String[] centralTablePath = new String[] { "PARAMETERS",
				"CUBEDEFINITION", "CENTRAL_TABLE" };
		InfoNode centralTableInfoNode = InfoNodeTools.getInfoNodeByPath(
				wrapperInfo, centralTablePath);
		if (centralTableInfoNode != null) {
			centralTableName = centralTableInfoNode.getAttributeValue("name");
			String sValue = centralTableInfoNode
					.getAttributeValue("isTimeDependent");
			// The central table's time dependency stays false when the attribute is absent;
			// Boolean.parseBoolean accepts "true" in any letter case.
			if (sValue != null) {
				centralTableIsTimeDep = Boolean.parseBoolean(sValue);
			}
		}

		String[] linksPath = new String[] { "PARAMETERS", "CUBEDEFINITION",
				"LINKS", "LINK" };
		List<InfoNode> links = new LinkedList();
		InfoNodeTools.getInfoNodeListByPath(wrapperInfo, linksPath, 0, links);
		for (int i = 0; i < links.size(); i++) {
			InfoNode link = links.get(i);

			InfoNode fromIN = null;
			InfoNode toIN = null;
			InfoNode joinIN = null;
			// Only the first FROM, TO and JOIN child of each link is used; any further ones are
			// ignored.
			InfoNodeEnumeration ine = link.getElements("FROM");
			if (ine.hasMoreElements()) {
				fromIN = ine.nextElement();
			}

			ine = link.getElements("TO");
			if (ine.hasMoreElements()) {
				toIN = ine.nextElement();
			}

			String fromIName = null;
			String fromIAlias = null;

			String toIName = null;
			String toIAlias = null;

			String mainFromColumn = null;
			String card = null;
			String type = null;

			SapNWBIWrapperTableLinkProperty from = null;
			SapNWBIWrapperTableLinkProperty to = null;

			SapNWBITableLink biTableLink = null;
			SapNWBIWrapperTableLink wrapperTableLink = null;
			// FROM and TO become link properties that carry only the NWBINAME and ALIAS
			// attributes; every other constructor argument is null.
			if (fromIN != null) {
				fromIName = fromIN.getAttributeValue("NWBINAME");
				fromIAlias = fromIN.getAttributeValue("ALIAS");
				from = new SapNWBIWrapperTableLinkProperty(null, fromIName,
						fromIAlias, null, null, null);
			}
			if (toIN != null) {
				toIName = toIN.getAttributeValue("NWBINAME");
				toIAlias = toIN.getAttributeValue("ALIAS");
				to = new SapNWBIWrapperTableLinkProperty(null, toIName, toIAlias,
						null, null, null);
			}

			ine = link.getElements("JOIN");
			if (ine.hasMoreElements()) {
				joinIN = ine.nextElement();
			}
			// A link without a JOIN child is skipped entirely and never added to
			// wrapperTableLinks.
			if (joinIN != null) {
				mainFromColumn = joinIN.getAttributeValue("MAINFROMCOLUMN");
				card = joinIN.getAttributeValue("CARD");
				type = joinIN.getAttributeValue("TYPE");
				// TYPE "L" sets the second flag and any CARD other than "1" sets the third. For
				// example, CARD="N", TYPE="L" gives (toName, true, true), while CARD="1", TYPE="I"
				// gives (toName, false, false).
				biTableLink = new SapNWBITableLink(toIName, "L".equals(type),
						!"1".equals(card));
				biTableLink.setMainColumn(mainFromColumn);

				boolean isTimeDependentLink = false;
				String sIsTimeDependentLink = link
						.getAttributeValue("ISTIMEDEPENDENTLINK");
				// Unlike the central-table flag, these two time-dependency checks need the exact
				// lowercase string "true"; "TRUE" leaves them false.
				if (sIsTimeDependentLink.equals("true")) {
					isTimeDependentLink = true;
				}

				boolean isTimeDependentToTable = false;
				String sIsTimeDependentToTable = toIN
						.getAttributeValue("ISTIMEDEPENDENT");
				if (sIsTimeDependentToTable.equals("true")) {
					isTimeDependentToTable = true;
				}

				wrapperTableLink = new SapNWBIWrapperTableLink(from, to,
						isTimeDependentLink, isTimeDependentToTable,
						biTableLink);

				// Each EQPREDICATE under the JOIN becomes one column link, added in document order
				// with its FROM value first and its TO value second.
				ine = joinIN.getElements("EQPREDICATE");

				List<String[]> equalityPredicates = parseEqualityPredicates(ine);
				for (int j = 0; j < equalityPredicates.size(); j++) {
					biTableLink.addColumnLink(
							equalityPredicates.get(j)[0],
							equalityPredicates.get(j)[1]);
				}

				wrapperTableLinks.add(wrapperTableLink);
			}
		}
	}

	public String getCentralTableName() {
		return centralTableName;
	}

	public boolean centralTableIsTimeDep() {
		return centralTableIsTimeDep;
	}

	public List<SapNWBIWrapperTableLink> getWrapperTableLinks() {
		return wrapperTableLinks;
	}

	/**
	 * Collects one two-element array per remaining element in the enumeration, holding the
	 * element's FROM and TO attributes in that order. The enumeration is consumed, and an empty
	 * one yields an empty list.
	 */
	private List<String[]> parseEqualityPredicates(InfoNodeEnumeration ine) {
		List equalities = new LinkedList();
		while (ine.hasMoreElements()) {
			InfoNode in = ine.nextElement();
			String fromAtt = in.getAttributeValue("FROM");
			String toAtt = in.getAttributeValue("TO");
			equalities.add(new String[] { fromAtt, toAtt });
		}

		return equalities;
	}

	public int getAuthenticationMode() {
		return authenticationMode;
	}

	public String getLoginDomain() {
		return loginDomain;
	}

	@Override
	public Boolean getAuthorityCheck() {
		return authorityCheck;
	}

	@Override
	public Boolean useBinaryXML() {
		return useBinaryXML;
	}

	@Override
	public Boolean activateCheckUnits() {
		return checkUnits;
	}

	public int getPingTimeout() {
		return pingTimeout;
	}

	public boolean isSNCDisabled() {
		return disableSNC;
	}

	@Override
	public String getDataLanguage() {
		return dataLanguage;
	}

	public int getMaxValuesInInClause() {
		return maxValuesInInClause;
	}

	/**
	 * Package-private, like getSemiJoinExecutionStrategies below, so only code in this package
	 * reads the semi-join settings.
	 */
	int getSemiJoinMaxQueries() {
		return semiJoinMaxQueries;
	}

	String getSemiJoinExecutionStrategies() {
		return semiJoinExecutionStrategies;
	}
}
