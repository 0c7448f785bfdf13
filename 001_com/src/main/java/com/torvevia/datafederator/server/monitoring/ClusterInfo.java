/*
 * Keeps an in-memory list of ServerInfo entries. Registration adds an entry only if the list does
 * not already contain an equal one. Removal, lookup by name and the getter all work on that same
 * live list.
 */
package com.torvevia.datafederator.server.monitoring;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the information about the cluster of servers.
 * 
 */
public class ClusterInfo {
	private List<ServerInfo> servers = new ArrayList<ServerInfo>();
	
	public boolean registerServer(ServerInfo s) {
		if (! servers.contains(s)) {
			return servers.add(s);
		}
		return false;
	}
	
	public boolean unregisterServer(ServerInfo s) {
		return servers.remove(s);
	}

	public List<ServerInfo> getServers() {
		return servers;
	}
	

	public ServerInfo getServer(String name) {
        for (ServerInfo s: servers) {
            // name.equals is called on the argument, so a null name throws NullPointerException.
            // The first server with a matching name is returned.
            if (name.equals(s.getName())) {
                return s;
            }
        }
		return null;
	}
	
	
}
