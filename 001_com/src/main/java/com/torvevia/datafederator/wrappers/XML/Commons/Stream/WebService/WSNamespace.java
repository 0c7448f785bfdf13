package com.torvevia.datafederator.wrappers.XML.Commons.Stream.WebService;

/**
 * A namespace of a SOAP request: URI and prefix. Without a prefix, "ns" is used.
 */
public class WSNamespace {

	private static final String DEFAULT_PREFIX = "ns";

	private String uri;

	private String prefix;

	public WSNamespace(String uri) {
		this(uri, null);
	}

	public WSNamespace(String uri, String prefix) {
		this.uri = uri;
		// A null or blank prefix becomes "ns".
		this.prefix = (prefix == null || prefix.trim().length() == 0) ? DEFAULT_PREFIX : prefix;
	}

	/**
	 * @param prefixAndURI index 0 the prefix, index 1 the URI; either may be null
	 */
	public WSNamespace(String[] prefixAndURI) {
		// The array must have at least two entries.
		this(prefixAndURI[1], prefixAndURI[0]);
	}

	public String getURI() {
		return uri;
	}

	public String getPrefix() {
		return prefix;
	}
}
