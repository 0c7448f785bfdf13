package com.torvevia.datafederator.spi.wrapper.service;

/**
 * Represents a credential set that may be used to log into the datasource
 * content of a wrapper.
 *
 * The goal of this interface is to make both logins and memory tokens.
 *
 */
public interface Credential
{

    public String getPublicCredential();
    public String getPrivateCredential();
    /**
     * The result is an Object whose concrete type depends on the wrapper type, so callers must
     * cast it.
     */
    public Object getSecondaryCredential(String wrapperType) throws CredentialServiceException;
    public Object getSecondaryCredential(String wrapperType, String version) throws CredentialServiceException;
}
