/* Stand-in for the SAP JCo 3 library com.sap.conn.jco.server (proprietary, not served by any registry): makes servers by name from the properties registered through com.sap.bip.jco.JCoManager.addServer
   (jco.server.progid, ...) and keeps them until release(). A started server is registered at the one gateway of this JVM
   under its program ID, where the BW systems of the stand-in find it to call back. */
package com.sap.conn.jco.server;

import com.sap.bip.jco.JCoManager;
import com.sap.conn.jco.JCoException;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class JCoServerFactory {
    private static final Map<String, JCoServer> SERVERS = new HashMap<String, JCoServer>();

    private static final Map<String, JCoServer> GATEWAY = new HashMap<String, JCoServer>();

    private JCoServerFactory() {
    }

    public static synchronized JCoServer getServer(String name) throws JCoException {
        JCoServer server = SERVERS.get(name);
        if (server == null) {
            Properties props = JCoManager.getServerProperties(name);
            if (props == null) {
                throw new JCoException("JCO_ERROR_CONFIGURATION", "Server " + name + " is not configured");
            }
            server = new JCoServer(name, props);
            SERVERS.put(name, server);
        }
        return server;
    }

    /** For the stand-in's BW systems: the started server registered at the gateway under the program ID, or null. */
    public static synchronized JCoServer getRegisteredServer(String programID) {
        return GATEWAY.get(programID);
    }

    static synchronized boolean register(JCoServer server) {
        if (GATEWAY.containsKey(server.getProgramID())) {
            return false;
        }
        GATEWAY.put(server.getProgramID(), server);
        return true;
    }

    static synchronized void unregister(JCoServer server) {
        if (GATEWAY.get(server.getProgramID()) == server) {
            GATEWAY.remove(server.getProgramID());
        }
    }

    static synchronized void release(JCoServer server) {
        SERVERS.remove(server.getName());
    }
}
