package com.torvevia.datafederator.spi.wrapper.service;

import com.torvevia.datafederator.spi.wrapper.WrapperPrincipal;

/**
 * Gives access to credentials stored in the data federator server.
 *
 * This interface allows to access memory tokens (and logins) using the
 * Principal objects as interface.
 *
 */
public interface CredentialService
{
    public Credential getCredential(WrapperPrincipal principal) throws CredentialServiceException;
    public Credential getCredential(WrapperPrincipal principal, String container)  throws CredentialServiceException;
    /**
     * Takes no principal, so the credential comes from the container rather than from a user.
     */
    public Credential getContainerCredential() throws CredentialServiceException;
}
