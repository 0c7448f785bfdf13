/*
 * Holds the name, URL, connection properties and local and active flags of one cluster server, set
 * once in the constructor and read through getters only.
 */
package com.torvevia.datafederator.spi.cluster;

import java.util.Properties;

public class ClusterServerInfo
{
    private String serverName;
    private boolean isActive;
    private boolean isLocal;
    private String url;
    private Properties connectionProperties;
    /**
     * The isLocal flag comes before isActive, so callers must pass them in that order.
     * getConnectionProperties returns the same Properties object that was passed in.
     */
    public ClusterServerInfo(String serverName,
                             boolean isLocal,
                             boolean isActive,
                             String url,
                             Properties connectionProperties)
    {
        this.serverName=serverName;
        this.isActive=isActive;
        this.isLocal=isLocal;
        this.url=url;
        this.connectionProperties=connectionProperties;
    }
    public String getServerName()
    {
        return serverName;
    }
    public boolean isActive()
    {
        return isActive;
    }
    public boolean isLocal()
    {
        return isLocal;
    }
    public String getUrl()
    {
        return url;
    }
    public Properties getConnectionProperties()
    {
        return connectionProperties;
    }

}
