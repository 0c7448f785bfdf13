package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.legacycore.User;
import com.torvevia.datafederator.server.legacycore.WrapperProxyPrincipal;
import com.torvevia.datafederator.spi.wrapper.WrapperPrincipal;
import com.torvevia.datafederator.spi.wrapper.service.Credential;
import com.torvevia.datafederator.spi.wrapper.service.CredentialService;
import com.torvevia.datafederator.spi.wrapper.service.CredentialServiceException;

/**
 * Implementation of a credential service for wrappers
 */
public class DefaultCredentialService implements CredentialService
{

    private static final String PASSWORD_PARAM = "password";

    /**
     * Holds only a user name and password; secondary credentials are never available from it.
     */
    class PasswordCredential implements Credential
    {

        private String userName;

        private String password;

        PasswordCredential(String userName, String password)
        {
            this.userName = userName;
            this.password = password;
        }

        /**
         * Returns the user name of this password credential instance. This
         * method never causes any authentication request to occur.
         * 
         * @return the user name
         */
        public String getPublicCredential()
        {
            return userName;
        }

        /**
         * Returns the password of this password credential instance.
         * 
         * @return The password
         */
        public String getPrivateCredential()
        {
            return password;
        }

        /**
         * This method will return null: there is no secondary credential in the
         * case of a password.
         * 
         * @return null
         */
        public String getSecondaryCredential(String credentialKey)
        {
            return null;
        }

        /**
         * This method will return null: there is no secondary credential in the
         * case of a password.
         * 
         * @return null
         */
        public Object getSecondaryCredential(String credentialKey, String systemID)
                throws CredentialServiceException
        {
            return null;
        }
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.service.CredentialService#getCredential(WrapperPrincipal)
     */
    public Credential getCredential(WrapperPrincipal principal) throws CredentialServiceException
    {
        // The principal must be a WrapperProxyPrincipal, otherwise the cast throws
        // ClassCastException.
        ConnectionContext connectionContext = ((WrapperProxyPrincipal) principal).getConnectionContext();
        User user = connectionContext.getUser();
        // The password is read from the connection user's credential named "password" and may be
        // null if the user has none.
        return new PasswordCredential(user.getName(), user.getCredential(PASSWORD_PARAM));
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.service.CredentialService#getCredential(WrapperPrincipal,
     *      String)
     */
    public Credential getCredential(WrapperPrincipal principal, String loginDomain) throws CredentialServiceException
    {
        // Always returns null here, because getPasswordCredential returns null for every user and
        // domain.
        return getPasswordCredential(principal.getName(), loginDomain);
    }

    /**
     * @see com.torvevia.datafederator.spi.wrapper.service.CredentialService#getContainerCredential()
     */
    public Credential getContainerCredential() throws CredentialServiceException
    {
        // This service provides no container-level credential, so callers get null.
        return (null);
    }

    /**
     * Return Credential of PasswordCredential type for given user name and login domain.
     * This method always return null in this default implementation!
     */
    private PasswordCredential getPasswordCredential(String userName, String loginDomain)
            throws CredentialServiceException
    {
        return null;
    }
}
