/* Stand-in for the host platform's JCo registry com.sap.bip.jco (not served by any registry): keeps the properties of the
   JCo destinations (jco.client.*, jco.destination.*) and servers (jco.server.*) by name, where the JCo stand-in's
   JCoDestinationManager and JCoServerFactory read them. */
package com.sap.bip.jco;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class JCoManager {
    private static final Map<String, Properties> DESTINATIONS = new HashMap<String, Properties>();

    private static final Map<String, Properties> SERVERS = new HashMap<String, Properties>();

    private JCoManager() {
    }

    /** @return true if a destination of that name exists with exactly these properties */
    public static synchronized boolean destinationMatches(String name, Properties props) {
        return props.equals(DESTINATIONS.get(name));
    }

    /** Adds the destination, or replaces the properties of the one of that name. */
    public static synchronized void addDestination(String name, Properties props) {
        DESTINATIONS.put(name, (Properties) props.clone());
    }

    public static synchronized void removeDestination(String name) {
        DESTINATIONS.remove(name);
    }

    /** Sets the properties of the server of that name; @return false if the name was registered already */
    public static synchronized boolean addServer(String name, Properties props) {
        return SERVERS.put(name, (Properties) props.clone()) == null;
    }

    public static synchronized Properties getDestinationProperties(String name) {
        return DESTINATIONS.get(name);
    }

    public static synchronized Properties getServerProperties(String name) {
        return SERVERS.get(name);
    }
}
