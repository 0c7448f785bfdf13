package com.torvevia.datafederator.spi.cluster;

import com.torvevia.datafederator.server.legacycore.User;

import java.util.Iterator;
import java.util.Properties;

/**
 * Interface which should be implemented by the cluster management modules
 * Such modules would allow to get a list of servers constituting the cluster
 */
public interface ClusterModule {

        /**
         * Initializes the cluster module
         * @param properties initialization properties
         * @throws ClusterModuleException
         */
        public void init(Properties properties) throws ClusterModuleException;

        /**
         * Get info about the servers constituting the cluster
         * @return ClusterServerInfo info about servers
         * @throws ClusterModuleException
         */
        public Iterator<ClusterServerInfo> getServers() throws ClusterModuleException;

        /**
         * Get info about the servers constituting the cluster
         * @param user filter servers based on user info
         * @return ClusterServerInfo info about servers
         * @throws ClusterModuleException
         */
        public Iterator<ClusterServerInfo> getServers(User user) throws ClusterModuleException;

        /**
         * returns name of the local server
         * @return name of the local server
         * @throws ClusterModuleException
         */
        public String getLocalServerName() throws ClusterModuleException;
}
