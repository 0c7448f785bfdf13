/*
 * Builds the cluster's server list from install parameters and serves it as iterators. init reads
 * the local server name and a delimited list of alternating URL and active-flag entries, parses
 * each URL into a simplified URL plus per-server properties, and stores one ClusterServerInfo per
 * server. The getServers variants wrap an iterator over that list, one with container credentials
 * and one with a given user's. init must run first, since the list is null until then.
 */
package com.torvevia.datafederator.server.clustermanager;

import com.torvevia.datafederator.common.URLFormatException;
import com.torvevia.datafederator.common.URLHelper;
import com.torvevia.datafederator.server.legacycore.User;
import com.torvevia.datafederator.spi.cluster.ClusterModule;
import com.torvevia.datafederator.spi.cluster.ClusterModuleException;
import com.torvevia.datafederator.spi.cluster.ClusterServerInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/**
 * Basic implementation of the ClusterModule
 */
public class BasicClusterModule implements ClusterModule
{

    /**
     * Property that contains all the servers
     */
    private final static String P_SERVERS = "com.torvevia.datafederator.server.clustermanager.basic_module_servers";

    /**
     * Property that contains the name of the local server
     */
    private final static String P_LOCAL_SERVER_NAME = "com.torvevia.datafederator.server.clustermanager.basic_module_server_name";

    /**
     * Value of the separator for servers
     */
    private final static String SERVERS_DELIMITER = "|";

    /**
     * Name of the local server
     */
    private String localServerName;

    /**
     * All server info, modified by the method init
     */
    private ArrayList<ClusterServerInfo> allServersInfo;

    /**
     * Creates the module
     */
    public BasicClusterModule()
    {

        localServerName = null;

        allServersInfo = null;
    }

    public void init( final Properties defaultConnectionProperties )
            throws ClusterModuleException
    {

        ClusterManagerInstallParameters params = ClusterManagerInstallParameters.getInstance();

        URLHelper urlHelper = URLHelper.getInstance();

        // Compared against each parsed server name below to mark which entry is the local server.
        localServerName = params.getString( P_LOCAL_SERVER_NAME );

        // A fresh list on each init call, so running init again replaces the servers rather than
        // appending to them.
        allServersInfo = new ArrayList<ClusterServerInfo>();

        // Entries come in pairs of URL then active flag, e.g. "urlA|true|urlB|false" gives server
        // A active and server B inactive. An odd count leaves the last URL without a flag, and
        // next() then throws NoSuchElementException.
        Iterator<String> serverList = params.getListOfString( P_SERVERS,
                                                              SERVERS_DELIMITER ).iterator();

        // serverInfo = url + active

        while ( serverList.hasNext() )
        {
            final String url = serverList.next();
            // parseBoolean is true only for "true" in any case; any other text means inactive.
            boolean isActive = Boolean.parseBoolean( serverList.next() );

            // Properties built with defaults: values set for this server take precedence, and
            // other lookups fall back to defaultConnectionProperties.
            Properties props = new Properties( defaultConnectionProperties );

            String simpleURL;
            try
            {
                simpleURL = urlHelper.parseLeSelectConnectionURL( url, props );
            }
            catch ( URLFormatException e )
            {

                throw BasicClusterModuleExceptionHelper.wrongURL( url, e );
            }

            // The parsed URL or the defaults must supply serverName, since equals is called on it
            // next.
            String serverName = props.getProperty( "serverName" );

            // A null localServerName matches no server, so then no entry is marked local.
            ClusterServerInfo csi = new ClusterServerInfo(serverName, 
                            serverName.equals( localServerName ), 
                            isActive, 
                            simpleURL, 
                            props);
            allServersInfo.add( csi );

        }
    }

    /**
     * String getLocalServerName() {@inheritDoc}
     */
    public String getLocalServerName() throws ClusterModuleException
    {
        return localServerName;
    }

    public Iterator<ClusterServerInfo> getServers()
            throws ClusterModuleException
    {
        // Each call returns a new iterator over the shared list, with container credentials.
        return new ContainerCredentialsServersIterator( allServersInfo.iterator() );
    }

    public Iterator<ClusterServerInfo> getServers( User user )
    {
        return new UserCredentialsServersIterator( allServersInfo.iterator(),
                                                   user );
    }

}
