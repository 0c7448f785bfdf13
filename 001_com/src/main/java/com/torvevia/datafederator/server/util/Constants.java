package com.torvevia.datafederator.server.util;

import java.util.Locale;

/**
 * Various common constants definitions
 *
 */
public class Constants
{
        // End of lines sequence used on the computer
        public static final String EOL = System.getProperty("line.separator");

        /** Default TCP port for CORBA connection, if no port has been specified */
        public static final int DEFAULT_CORBA_CONNECTION_PORT = 3055;

        /** Default SQL state error code */
        public static final String DEFAULT_SQLSTATE_ERROR = "HY000";

        /** Default local used by default Clients */
        public static final Locale CLIENT_DEFAULT_LOCALE = new Locale("en");

        /** No arguments, usually default arguments */
        public static final Object[] VOID_ARGUMENTS = new Object[]{};

        /** Url prefix for remote access (thin driver) to DataFederator */
        public static final String THINDRIVER_URL_PREFIX = "jdbc:datafederator://";

        /** url prefix for local access (lean driver) to DataFederator */
        public static final String LSDRIVER_URL_PREFIX = "jdbc:datafederator:";

        // Various parameters
        /** DataChunk default max rows */
        public static final int DATACHUNK_MAX_ROWS = 100000;
        /** BlobChunk min size */
        public static final int BLOBCHUNK_MIN_SIZE = 1000;
        /** BlobChunk max size */
        public static final int BLOBCHUNK_MAX_SIZE = 1000000;

        /** Default TCP/IP connection timeout (milliseconds) for server queries */
        public static final int SERVER_TIMEOUT = 30000;
        /** Default TCP/IP connection timeout (milliseconds) for client queries */
        public static final int CLIENT_TIMEOUT = 60000;

        /** Standard prefix used for client properties */
        public static final String PREFIX_CLIENT_PROPERTIES = "datafederator.client";

        /** Standard prefix used for connection parameters */
        public static final String PREFIX_CONNECTION_PARAMETERS = "datafederator.connection";

	/** Ebus Location */
	public static final String EBUS_PROPERTIES_RESOURCE_PATH = "/properties/ebus.properties";

        /** Path of the site params properties file */
        public static final String PATH_SITE_PROPERTIES_FILE = "/properties/site_params.properties";

        /** Code of return value for Server exit requesting a server respawn */
        public static final int SYSTEM_EXIT_CODE_SERVER_RESPAWN = 200;

        /** Max estimated size in bytes for arbitrary datatypes */
        public static final int MAX_ESTIMATED_DECIMAL_SIZE = 100;
        /**
         * Size in bytes estimated for a string value, the counterpart of
         * MAX_ESTIMATED_DECIMAL_SIZE. These are fixed estimates, and nothing here rejects a value
         * longer than 10000 bytes.
         */
        public static final int MAX_ESTIMATED_STRING_SIZE = 10000;
}
