package com.torvevia.datafederator.sourcedefiner;

public interface AuthenticationParameters {

    /**
     * Returns the user name last accepted by setUser.
     */
    public String getUser();

    /**
     * Set the user on the ConfigurationProperty if is a valid user.
     * @param user The user name to set.
     * @throws com.torvevia.datafederator.sourcedefiner.CheckerException
     *   if the user name is not valid
     */
    public void setUser(String user) throws CheckerException;

    /**
     * Returns the mode last accepted by setAuthenticationMode.
     */
    public AuthenticationMode getAuthenticationMode();

    /**
     * Set the authentication mode type on the configuration.
     * @param authenticationMode The authentication mode type
     * @throws com.torvevia.datafederator.sourcedefiner.CheckerException
     *   if the authentication mode is not valid
     */
    public void setAuthenticationMode(
	    AuthenticationMode authenticationMode) throws CheckerException;

    /**
     * Returns the domain last accepted by setLoginDomain; there is no getter for the password.
     */
    public String getLoginDomain();

    /**
     * Set the login domain on the configuration.
     * @param loginDomain The domain on which the authentication will take place.
     * @throws com.torvevia.datafederator.sourcedefiner.CheckerException
     *   if the login domain is not valid
     */
    public void setLoginDomain(String loginDomain) throws CheckerException;

    /**
     * Set the password on the configuration if is a valid password.
     * @param password The password to set.
     * @throws com.torvevia.datafederator.sourcedefiner.CheckerException
     *   if the password is not valid
     */
    public void setPassword(String password) throws CheckerException;
}
