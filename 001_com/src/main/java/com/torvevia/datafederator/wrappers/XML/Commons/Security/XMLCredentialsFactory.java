/*
 * Static helper that wraps the three strings in an XMLCredentialsImpl, nulls included.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.Security;

public class XMLCredentialsFactory {

	public static XMLCredentials createXMLCredentials(String username, String password, String ntlmDomain) {
		return new XMLCredentialsImpl(username, password, ntlmDomain);
	}
}
