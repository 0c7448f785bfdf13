package com.torvevia.datafederator.wrappers.XML.Commons.Stream;

/**
 * Holds error constants for HTTP stream lists.
 */
public class HttpStreamListErrorTable{
	/**
	 * The spelling is part of the string value, so changing it changes any text compared against
	 * it.
	 */
	public static final String MALLFORMEDURL = "MALLFORMED URL";
	public static final String IOEXCEPTION = "IOException";
	public static final String NOTOPENED = "STREAM NOT OPENED";
	
}
