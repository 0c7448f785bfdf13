/*
 * Holds the three credential strings exactly as passed to the constructor, nulls included; with
 * private fields and no setters they stay fixed for the object's life.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.Security;

public class XMLCredentialsImpl implements XMLCredentials {
	private String username = null;
	private String password = null;
	private String ntlmDomain = null;
	
	
	public XMLCredentialsImpl(String username, String password, String ntlmDomain) {
		this.username = username;
		this.password = password;
		this.ntlmDomain = ntlmDomain;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getNTLMDomain() {
		return ntlmDomain;
	}
}
