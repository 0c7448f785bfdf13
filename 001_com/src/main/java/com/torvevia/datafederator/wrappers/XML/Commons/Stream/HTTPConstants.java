package com.torvevia.datafederator.wrappers.XML.Commons.Stream;

/**
 * This class has the constants that are used by 
 * different HTTP stream list implementations
 */
public class HTTPConstants {
	/**
	 * A reply other than this code is an error when fetching.
	 */
	public static final int RESPONSE_CODE_OK = 200;
	public static final int RESPONSE_CODE_INTERNAL_SERVER_ERROR = 500;
	/**
	 * Kept as text; numeric defaults sit in other classes.
	 */
	public static final String DEFAULT_SERVER_PORT = "80";
}
