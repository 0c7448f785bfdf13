package com.torvevia.datafederator.wrappers.SapNWBI.JCOServer;

/**
 * Settings a data fetch passes to its package handler.
 */
public interface JCODataFetcherParameters
{
    /**
     * This method gets the gateway hostname
     */
    public abstract String getGatewayHostname();

    /**
     * This method gets the gateway service name
     */
    public abstract String getGatewayServiceName();

    /**
     * This method gets the package size is the number of records send per BAPI call.
     * @return The package if the number of records send per BAPI call.
     */
    public abstract int getPackageSize();

    /**
     * Controls the generation of the debug report.
     * An empty prefix deactivate debug report. 
     * 
     * @return The prefix for debug report file.
     */
    public abstract String getDebugReportPrefix();

    /**
     * Authority check setting.
     */
    public abstract Boolean getAuthorityCheck();

    /**
     * Enable or disable authorizations filtering.
     */
    public abstract Boolean getEnableAuthorizationsFiltering();

    /**
     * Is binary XML must be used
     */
    public abstract Boolean useBinaryXML();

    /**
     * Is CheckUnit must be activated
     */
    public abstract Boolean activateCheckUnits();
    
    /**
     * Language use to retrieve data in the backend
     */
    public abstract String getDataLanguage();
}
