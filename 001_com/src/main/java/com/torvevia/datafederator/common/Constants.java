package com.torvevia.datafederator.common;

/**
 * This class contains constants used only in the common component.
 */
public class Constants {

    /**
     * Platform line separator, used between chained exception and warning messages.
     */
    public static final String EOL = System.getProperty("line.separator");

     /**
     * The default TCP port for DF corba jdbc
     */
    public static final int DEFAULT_CORBA_CONNECTION_PORT = 3055;

    /**
     * The default sql error if something whent wrong without it be properly managed
     */
    public static final String DEFAULT_SQLSTATE_ERROR = "HY000";
    
    /**
     * who ever wants to parse data from Data Federator error may want format is
     * <ul>
     * <li>SUPPORT_BEGIN </li>
     * <li>SUPPORT_MESSAGE_CONTENT</li>
     * <li>SUPPORT_END</li>
     * </ul>
     */
    public static final String  SUPPORT_BEGIN = "<BEGIN SUPPORT MESSAGE>";
    
    /**
     * Closes a block opened by SUPPORT_BEGIN; the two are meant to be used as a pair around the
     * support message content.
     */
    public static final String SUPPORT_END = "<END SUPPORT MESSAGE>";
    
    /**
     * Shared empty array; being length zero, it can be handed out from a public constant without
     * callers changing it.
     */
    public static final Object[] VOID_ARGUMENTS = new Object[0];
    
    /**
     * The <code>DF_PROTOCOL</code> constant of the Data Federator connection protocol.
     */
    public static final String  DF_PROTOCOL       = "datafederator";

    /**
     * The  constant <code>BOE_SUBPROTOCOL</code>
     */
    public static final String  BOE_SUBPROTOCOL = "boe";

    /**
     * The <code>DF_PROTOCOL_OLD</code> constant of the old Data Federator jdbc connection protocol.
     */
    public static final String  DF_PROTOCOL_OLD = "leselect";

    /**
     * The <code>THINDRIVER_URL_PREFIX</code> constant of an thin URL for the Data Federator driver.
     */
    public static final String  THINDRIVER_URL_PREFIX = "jdbc:" + DF_PROTOCOL + "://";

    /**
     * The <code>THINDRIVER_BOE_URL_PREFIX</code> is a constant for the BOE connection
     */
    public static final String THINDRIVER_BOE_URL_PREFIX = "jdbc:" + DF_PROTOCOL + ":" + BOE_SUBPROTOCOL;
    
    /**
     * The <code>LSDRIVER_URL_PREFIX</code> constant of an heavy URL fo the Data Federator driver.
     */
    public static final String  LSDRIVER_URL_PREFIX   = "jdbc:" + DF_PROTOCOL + ":";

     /**
     * The <code>THINDRIVER_URL_PREFIX_OLD</code> constant of an URL for the old Data Federator jdbc driver.
     */
    public static final String  THINDRIVER_URL_PREFIX_OLD = "jdbc:" + DF_PROTOCOL_OLD + "://";

     /**
     * The <code>LSDRIVER_URL_PREFIX_OLD</code> constant of an heavy URL for the old Data Federator jdbc driver.
     */
    public static final String  LSDRIVER_URL_PREFIX_OLD   = "jdbc:" + DF_PROTOCOL_OLD + ":";

    /**
     * the <code>CLIENT_TIMEOUT</code> constant is the time allowed, between commands, for the client before closing the connection automatically
     */
    public static final int CLIENT_TIMEOUT = 60000; //milliseconds

    /**
     *  the <code>PREFIX_CLIENT_PROPERTIES</code> constant is the java system properties prefix
     */
    public static final String PREFIX_CLIENT_PROPERTIES = "datafederator.client"; 

    /**
     *  the <code>PREFIX_CONNECTION_PARAMETERS</code> constant is the java system properties prefix
     */
    public static final String PREFIX_CONNECTION_PARAMETERS = "datafederator.connection";
     

    /**
     * full path in the jar file to corba client local parameters
     */
    public static final String CORBA_CLIENT_PROPERTIES_RESOURCE_PATH = "/properties/corba.properties";

    /**
     * full path in the jar file to ebus parameters
     */
    public static final String EBUS_PROPERTIES_RESOURCE_PATH = "/properties/ebus.properties";
    
    /**
     * full path to the thin parameters file in the jar file
     */
    public static final String PATH_THIN_SITE_PROPERTIES_FILE = "/properties/thin_site_params.properties";

    /**
     * Constants for Connection parameter keys
     */
    public static final String SERVER_MAX_DECIMAL_PRECISION_PARAMETER = "serverMaxDecimalPrecision";
    /**
     * Keys for connection parameters; they must match the names the connection code reads.
     */
    public static final String CLIENT_TIMEZONE = "clientTimezone";

    
}
