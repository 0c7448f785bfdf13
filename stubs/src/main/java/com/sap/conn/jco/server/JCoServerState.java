/* Stand-in for the SAP JCo 3 library com.sap.conn.jco.server (proprietary, not served by any registry): the states a server reports to its JCoServerStateChangedListeners. */
package com.sap.conn.jco.server;

public enum JCoServerState {
    /**
     * JCo also has states such as STARTED and STOPPING, which this stub never reports.
     */
    STOPPED, ALIVE, DEAD
}
