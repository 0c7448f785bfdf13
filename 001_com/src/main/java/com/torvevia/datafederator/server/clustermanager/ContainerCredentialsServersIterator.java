package com.torvevia.datafederator.server.clustermanager;

import com.torvevia.datafederator.server.security.BasicAuthenticationModule;
import com.torvevia.datafederator.spi.cluster.ClusterServerInfo;

import java.util.Iterator;

/**
 * An iterator that returns only the servers where the container credentials (url / credentials) can be used safely i.e. the
 * scope of the container search in the system template.
 * 
 * 
 * 
 */

public class ContainerCredentialsServersIterator extends UserCredentialsServersIterator {

	/**
	 * Creates an instance from a real set of servers instance.
	 * 
	 * @param realServers 
	 *  the servers
	 */
	ContainerCredentialsServersIterator(Iterator<ClusterServerInfo> realServers) {
		// The administrator's user and password are handed to the parent iterator to filter which servers
		// are returned.
		super(realServers, BasicAuthenticationModule.SYSADMIN_USER, BasicAuthenticationModule.SYSADMIN_PASSWORD);	
	}

}
