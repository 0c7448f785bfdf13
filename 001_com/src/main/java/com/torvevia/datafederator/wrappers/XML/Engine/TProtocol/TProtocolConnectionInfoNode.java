/*
 * Connection settings read from a caller-supplied map by fixed key names, with constant answers
 * for timeout, WS-I compliance, encoding, NTLM domain and proxy settings. The map is held by
 * reference, so changes made to it after construction show in later getter calls.
 */
package com.torvevia.datafederator.wrappers.XML.Engine.TProtocol;

import com.torvevia.datafederator.wrappers.XML.Commons.Connection.ReadOnlyConnectionInfoNode;

import java.util.Map;

public class TProtocolConnectionInfoNode implements ReadOnlyConnectionInfoNode {


	public Map<?, ?> values;

	public static final String FILENAME = "filename";
	public static final String FRAGMENT = "fragment";
	public static final String HOSTNAME = "hostname";
	public static final String PASSWORD = "password";
	public static final String PATH = "path";
	public static final String PORT = "port";
	public static final String PROTOCOL = "protocol"; 
	public static final String QUERY = "query";
	public static final String USERNAME = "username";

	
	public TProtocolConnectionInfoNode(Map<?, ?> values) {
		this.values = values;
	}
	/**
	 * Each map getter returns null for a missing key and throws ClassCastException if the stored
	 * value is not a String; the port, for example, must be stored as text such as "8080", not as
	 * an Integer.
	 */
	public String getFile() {
		return (String)values.get(FILENAME);
	}

	public String getFragment() {
		return (String)values.get(FRAGMENT);
	}

	public String getHost() {
		return (String)values.get(HOSTNAME);
		
	}

	public String getPassword() {
		return (String)values.get(PASSWORD);
	}

	public String getPath() {
		return (String)values.get(PATH);
	}

	public String getPort() {
		return (String)values.get(PORT);
	}

	public String getProtocol() {
		return (String)values.get(PROTOCOL);
	}

	public String getQuery() {
		return (String)values.get(QUERY);
	}

	public String getUsername() {
		return (String)values.get(USERNAME);
	}
	public int getHTTPConnectionTimeout() {
		return 0;
	}
	public boolean isWSICompliant() {
		return true;
	}
	public String getDataEncoding() {
		return null;
	}
	public String getNTLMDomain() {
		return null;
	}
	public String getHttpProxyServer() {
		return null;
	}
	/**
	 * -1 marks that no proxy port is set, matching the null proxy server.
	 */
	public int getHttpProxyPort() {
		return -1;
	}
}
