package com.torvevia.datafederator.server.clustermanager;

import com.torvevia.datafederator.common.URLFormatException;
import com.torvevia.datafederator.common.URLHelper;
import com.torvevia.datafederator.common.communication.SiteFactory;
import com.torvevia.datafederator.common.communication.siteinterface.Site;
import com.torvevia.datafederator.common.communication.siteinterface.SiteException;
import com.torvevia.datafederator.common.communication.siteinterface.SiteResultSet;
import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.spi.cluster.ClusterModule;
import com.torvevia.datafederator.spi.cluster.ClusterModuleException;
import com.torvevia.datafederator.spi.cluster.ClusterServerInfo;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/**
 * Main class and interface of the Cluster Management framework. This interface should be used by other components to interact
 * with the local server to access the {@link ClusterModule} and perform cluster-related operations, as responding to invalidate
 * commands and creating events, and to propagate cluster invalidate commands to other servers.
 * 
 * <p>
 * The {@link ClusterManager} contains an instance of a {@link SynchronizationAgent} that periodically emits synchronize events
 * and dispatches cluster events to the local components.
 * 
 * <p>
 * The {@link ClusterManager} contains an instance of a {@link PropagationAgent} to spread invalidate commands issued locally to
 * all active remote servers.
 * 
 * <p>
 * This interface notifies all the local components that subscribed through {@link #addObserver} about relevant cluster events,
 * events created locally or remote.
 * 
 * @see {@link ClusterEvent}.
 * @see {@link ClusterModule}.
 * @see {@link SynchronizationAgent}.
 * @see {@link PropagationAgent}.
 * 
 */
public class ClusterManager extends ClusterObservable {
    /**
     * Prefix for site parameters.
     */
    private static final String P_PREFIX_SITE_PARAMS = "com.torvevia." + "datafederator.server.clustermanager.site.";

    /**
     * Single instance of the cluster manager.
     */
    private static ClusterManager theInstance;

    /**
     * Instance of the cluster module implementation.
     */
    private static ClusterModule clusterModule;

    /**
     * Synchronization agent associated with this cluster manager.
     */
    private SynchronizationAgent synchronizationAgent;

    /**
     * Propagation agent associated with this cluster manager.
     */
    private PropagationAgent propagationAgent;

    /**
     * Default site properties.
     */
    private Properties defaultSiteProperties;

    /**
     * @return System-wide cluster manager instance, null if it was not initialized.
     */
    public static ClusterManager getInstance() {
        return theInstance;
    }

    /**
     * Creates the system-wide ClusterManager component using current parameters. It must be called once at server intialization
     * time.
     * 
     * @exception ClusterManagerException
     *                on instantiation failure.
     * @return newly created instance
     */
    public static synchronized ClusterManager createInstance() throws ClusterManagerException {
        // The existence check sits inside the try, so a second call surfaces as a wrapped creation
        // failure rather than the bare existing-instance exception.
        try {
            if (theInstance != null) {
                throw ClusterManagerExceptionHelper.existingInstance();
            }
            // theInstance is set only after the constructor returns, so a failed construction
            // leaves it null and a later call may retry.
            theInstance = new ClusterManager();

        } catch (Exception e) {
            throw ClusterManagerExceptionHelper.createFailure(e);
        }
        return theInstance;
    }

    /**
     * Shutdown the ClusterManager instance.
     */
    public synchronized void shutdown() {
        TraceLog.S("Shutting down");
        // Stopping the timer first means no further events reach observers while the propagation
        // thread is being woken and cancelled.
        synchronizationAgent.shutdown();
        propagationAgent.shutdown();
        // After shutdown, getInstance returns null and createInstance may build a new manager; the
        // static clusterModule keeps the old module until then.
        theInstance = null;
        TraceLog.S("Shutdown ok");
    }

    /**
     * Private constructor for instance creation. Initialization comes from ClusterManagerInstallParameters.
     * 
     * @exception ClusterManagerException
     *                on instantiation failure.
     */
    private ClusterManager() throws ClusterManagerException {
        ClusterManagerInstallParameters parameters = ClusterManagerInstallParameters.getInstance();
        defaultSiteProperties = new Properties();

        // populate site properties, removing prefix string
        for (Iterator<String> paramNames = parameters.listParameterNames(); paramNames.hasNext();) {
            String paramName = paramNames.next(); //$JL-ITER$
            if (paramName.startsWith(P_PREFIX_SITE_PARAMS)) {
                defaultSiteProperties.setProperty(paramName.substring(P_PREFIX_SITE_PARAMS.length()), parameters
                        .getString(paramName));
            }
        }
        // The module is built before the agents because the propagation agent takes it as a
        // constructor argument and starts its thread at once.
        clusterModule = ClusterModuleFactory.getClusterModule(defaultSiteProperties);
        // The synchronization agent schedules its first synchronize task while this constructor is
        // still running.
        synchronizationAgent = new SynchronizationAgent(this);
        propagationAgent = new PropagationAgent(clusterModule);
    }

    /**
     * Propagate a cluster invalidate command to all other servers in the cluster.
     * 
     * @param invalidateCommand
     *            cluster invalidate command to be propagated
     */
    public void propagateInvalidateCommand(String invalidateCommand) {
        // Blocks while the propagation queue is full; the caller waits rather than losing the
        // command.
        propagationAgent.addCommand(invalidateCommand);
    }

    /**
     * Method called when a cluster event (synchronize, invalidate) is received, either locally created or received from a
     * remote server.
     * 
     * @param clusterEvent
     *            the received cluster event
     */
    public void invalidateClusterEvent(ClusterEvent clusterEvent) {
        // Events are only queued on the agent's timer here; observers run later on the timer
        // thread, not on the caller's thread.
        synchronizationAgent.addEvent(clusterEvent);
    }

    /**
     * Cascade query so that it is executed in all the cluster servers.
     * 
     * @param query
     *            query to be cascaded
     * @param connectionContext
     *            connection context over which to execute the query
     * @return a holder containing the server name and result set.
     * @exception ClusterManagerException
     *                if the list of servers cannot be retrieved or a server URL is malformed
     */
    public ServerResultSetHolder[] cascadeQuery(String query, ConnectionContext connectionContext)
            throws ClusterManagerException {
        // iterate over the list of servers
        Iterator<ClusterServerInfo> servers;
        try {
            // Unlike propagation, the server list is requested for the connection's user.
            servers = clusterModule.getServers(connectionContext.getUser());
        } catch (ClusterModuleException e) {
            throw ClusterManagerExceptionHelper.listClusterServersFailure(e);
        }
        ArrayList<ServerResultSetHolder> result = new ArrayList<ServerResultSetHolder>();

        while (servers.hasNext()) {
            ClusterServerInfo server = servers.next(); //$JL-ITER$
            // Inactive servers and the local one are skipped, so the result never holds an entry
            // for this server; with no other active server the result is empty.
            if (!server.isActive() || server.isLocal()) {
                // server is in maintenance or it is the local one, skip to next server
                continue;
            }
            ServerResultSetHolder entry;
            try {
                // retrieve connection properties for the defined site
                Properties connProps = server.getConnectionProperties();

                // create site
                String parsedURL;
                try {
                    parsedURL = URLHelper.getInstance().parseLeSelectConnectionURL(server.getUrl(), connProps);
                } catch (URLFormatException e) {
                    // A malformed URL aborts the whole cascade, and result sets already opened for
                    // earlier servers are neither returned nor closed.
                    throw ClusterManagerExceptionHelper.wrongURL(server.getUrl(), e);
                }

                Site site = new SiteFactory(parsedURL, connProps).createSite();

                // connect site
                site.open(connProps);

                // execute query
                SiteResultSet resultSet;
                try {
                    resultSet = site.executeQuery(query);
                } catch (SiteException e) {
                    site.close();
                    throw e;
                }
                // create the entry in the result set
                entry = new ServerResultSetHolder(server.getServerName(), resultSet, null);
            } catch (SiteException e) {
                // A site failure is recorded per server instead of aborting, so one unreachable
                // server does not hide the others' results.
                entry = new ServerResultSetHolder(server.getServerName(), null, e);
            }
            // store named result set
            result.add(entry);
        }
        // The result order follows the module's server iteration order.
        return result.toArray(new ServerResultSetHolder[result.size()]);
    }

    /**
     * @return the local server name
     * @throws ClusterManagerException
     *             if the local server name cannot be resolved
     */
    public String getLocalServerName() throws ClusterManagerException {
        try {
            return clusterModule.getLocalServerName();
        } catch (ClusterModuleException e) {
            throw ClusterManagerExceptionHelper.failureToResolveLocalServerName(e);
        }
    }

}
