/*
 * Read-only access to a username, password and NTLM domain.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.Security;

public interface XMLCredentials {
	public String getUsername();
	public String getPassword();
	public String getNTLMDomain();
}
