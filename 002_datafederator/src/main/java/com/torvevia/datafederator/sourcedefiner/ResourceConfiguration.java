package com.torvevia.datafederator.sourcedefiner;

/**
 * Authentication plus a single resource locator.
 */
public interface ResourceConfiguration extends AuthenticationParameters,
	Configuration {
    /**
     * Returns the resource last accepted by setResource.
     */
    public String getResource();

    /**
     * Set the resource on the configuration
     * @param resource the new resource name (file path uri ...)
     * @throws CheckerException if the file name does not check the checker expression
     */
    public void setResource(String resource) throws CheckerException;
}
