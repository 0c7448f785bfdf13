package com.torvevia.datafederator.server.clustermanager;

import com.torvevia.datafederator.common.URLFormatException;
import com.torvevia.datafederator.common.URLHelper;
import com.torvevia.datafederator.common.communication.SiteFactory;
import com.torvevia.datafederator.common.communication.siteinterface.Site;
import com.torvevia.datafederator.common.communication.siteinterface.SiteException;
import com.torvevia.datafederator.common.communication.siteinterface.SiteResultSet;
import com.torvevia.datafederator.spi.cluster.ClusterModule;
import com.torvevia.datafederator.spi.cluster.ClusterModuleException;
import com.torvevia.datafederator.spi.cluster.ClusterServerInfo;
import com.sap.tracelog.TraceLog;

import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Agent used to forward remote cluster invalidate commands to all active servers in the cluster.
 * 
 * It contains a Queue where the invalidate commands are stored. The agent runs a Thread that sends the remote cluster
 * invalidate messages sequentially, one message to the other servers at a time.
 * 
 * Failures in propagating remote cluster invalidate commands will be tolerated and set in warning messages in the log
 * mechanism. Invalidated commands for which propagation has been tried (even with failures) will be flushed and not tried
 * anymore.
 * 
 * 
 * @see ClusterModule.
 * 
 */
public class PropagationAgent implements Runnable {

    /**
     * Identifier for property propagationQueueSize, used to set the size of the Propagation Queue.
     */
    private static final String P_PROPAGATION_QUEUE_SIZE = "com.torvevia.datafederator.server.clustermanager.propagationQueueSize";

    /**
     * Maximum size of the queue. It is initialized from a cluster manager install parameter.
     */
    private static final int MAX_SIZE = ClusterManagerInstallParameters.getInstance().getInt(P_PROPAGATION_QUEUE_SIZE);

    /**
     * Cluster module that handles the list of cluster servers.
     */
    private ClusterModule clusterModule;
    /**
     * Internal queue for storing the remote invalidate commands.
     */
    private LinkedBlockingQueue<String> remoteCommandsQueue;
    /**
     * Flag used for shutting down.
     */
    private volatile boolean shutdown;

    /**
     * Last cascading result set.
     */
    private SiteResultSet lastResultSet;

    /**
     * Constructor for the agents. This method will create a Thread and associate it to the agent.
     * 
     * @param clusterModule
     *            clusterModule associated with this cluster manager for synchronization.
     */
    PropagationAgent(ClusterModule clusterModule) {
        this.clusterModule = clusterModule;
        // The queue is bounded by MAX_SIZE, which is read once when the class loads; addCommand
        // blocks once it is full.
        remoteCommandsQueue = new LinkedBlockingQueue<String>(MAX_SIZE);
        // Set before the thread starts so run sees a false flag on its first check.
        shutdown = false;
        lastResultSet = null;

        // Create associated thread and start it.
        Thread propagationThread = new Thread(this);
        // A non-daemon thread starts here, so the JVM keeps running until shutdown wakes it.
        propagationThread.start();
    }

    /**
     * The run() method of this class will take the next element of the remote commands queue, and then propagate it to all
     * other active servers in the cluster, tolerating all failures.
     * 
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        try {
            while (!shutdown) {
                // Blocks until a command arrives; shutdown puts an empty string in the queue to
                // release this wait.
                String command = remoteCommandsQueue.take();
                // The empty string is the wake-up marker, so an empty command is never propagated
                // and always ends the thread.
                if (shutdown || command.length() <= 0) {
                    return;
                }
                // Commands go out one at a time in queue order; a failure is logged and the
                // command is not retried.
                propagate(command);
            }
        } catch (InterruptedException ex) {
            // Thread interrupted while waiting for next command to propagate.
            TraceLog.Warning("Propagation Agent forcefully interrupted.");
        }
    }

    /**
     * Queue a command for propagation, waiting if the queue is full.
     * 
     * @param command
     *            cluster invalidate command to be propagated
     */
    void addCommand(String command) {
        try {
            // If interrupted, the command is dropped with only a warning and the caller is not
            // told.
            remoteCommandsQueue.put(command);
        } catch (InterruptedException e) {
            TraceLog.Warning("Add command was interrupted.", new Object[] { e });
        }
    }

    /**
     * Method used to actually perform the propagation of a local cluster invalidate command to other active servers in the
     * cluster. All failures in executing this command are tolerated and source logged as warnings.
     * 
     * @param command
     *            cluster invalidate command to be propagated, in the format that is understood by the local destination
     *            servers.
     */
    private void propagate(String command) {
        ClusterServerInfo server;
        Iterator<ClusterServerInfo> servers;
        Properties connProps;
        Site site;

        // iterate over the list of servers
        try {
            // The list is fetched again for each command so server state changes are seen.
            servers = clusterModule.getServers();
        } catch (ClusterModuleException e) {
            TraceLog.Error("Failed to retrieve servers list. Propagation command discarded.", new Object[] { e });
            // The whole command is discarded when the list cannot be read.
            return;
        }

        while (servers.hasNext()) {
            server = servers.next(); //$JL-ITER$
            if (!server.isActive() || server.isLocal()) {
                // server is in maintenance or it is the local one, skip to next server
                continue;
            }
            // create execution site
            try {
                // retrieve connection properties for the defined site
                connProps = server.getConnectionProperties();

                // create site
                String parsedURL;
                try {
                    parsedURL = URLHelper.getInstance().parseLeSelectConnectionURL(server.getUrl(), connProps);
                } catch (URLFormatException e) {
                    TraceLog.Warning("Failed to propagate command to server " + server.getUrl() + " - "
                            + server.getConnectionProperties().getProperty("serverName")
                            + ". Ignoring server.", new Object[] { e });
                    // A bad URL skips only that server.
                    continue;
                }
                site = new SiteFactory(parsedURL, connProps).createSite();

                // connect site
                site.open(connProps);

                // execute query
                synchronized (this) { //$JL-SYNC_STAT$
                    // Checked under the same lock as shutdown, so after shutdown has run no new
                    // query starts and the open site is closed.
                    if (shutdown) {
                        site.close();
                        return;
                    }
                    // Stored under the lock so shutdown can cancel the query that is running.
                    try {
                        lastResultSet = site.executeQuery(command);
                    } catch (SiteException e) {
                        site.close();
                        throw e;
                    }
                }
                // wait for the command to be completed
                lastResultSet.next();
                // Reading the first row waits for the remote command to finish before closing.
                lastResultSet.close();
                // and disconnect
                site.close();
            } catch (SiteException e) {
                // A site failure skips only this server; a site whose query fails to execute is
                // closed above, one that fails afterwards is not closed here.
                TraceLog.Warning("Failed to propagate command to server " + server.getUrl() + " - "
                        + server.getConnectionProperties().getProperty("serverName") + ". Ignoring server.",
                        new Object[] { e });
            }
        }
    }

    void shutdown() {
        // The flag is set before the lock is taken, so a propagate loop waiting on the lock
        // returns as soon as it gets it.
        shutdown = true;
        synchronized (this) {
            // Pending commands are thrown away and never sent.
            remoteCommandsQueue.clear();
            // To awake thread
            remoteCommandsQueue.offer("");

            // The last result set may belong to a query that has already finished; cancel is
            // called anyway and its errors are ignored.
            if (lastResultSet != null) {
                try {
                    lastResultSet.cancel();
                } catch (SiteException e) {
                    // ignore, shutting down
                }
            }
        }
    }

}
