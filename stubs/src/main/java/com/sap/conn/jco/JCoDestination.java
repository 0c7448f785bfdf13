/* Stand-in for the SAP JCo 3 library com.sap.conn.jco (proprietary, not served by any registry): a destination reaches the
   in-JVM BW system that InfoProviderStore holds under the destination's host (jco.client.ashost, or jco.client.mshost for a
   logon group); no system there is a communication failure, as an unreachable host would be. */
package com.sap.conn.jco;

import java.util.Properties;

public class JCoDestination {
    private final String name;

    private final Properties props;

    JCoDestination(String name, Properties props) {
        this.name = name;
        this.props = props;
    }

    public String getDestinationName() {
        return name;
    }

    public String getLanguage() {
        return props.getProperty("jco.client.lang");
    }

    public JCoRepository getRepository() throws JCoException {
        system();
        return new JCoRepository();
    }

    /**
     * Only looks up the in-JVM system; JCo's ping opens a connection to the SAP system.
     */
    public void ping() throws JCoException {
        system();
    }

    InfoProviderStore system() throws JCoException {
        String host = props.getProperty("jco.client.ashost", props.getProperty("jco.client.mshost"));
        InfoProviderStore system = InfoProviderStore.find(host);
        if (system == null) {
            throw new JCoException("JCO_ERROR_COMMUNICATION", "Connect to SAP system " + host + " failed: no such system");
        }
        return system;
    }
}
