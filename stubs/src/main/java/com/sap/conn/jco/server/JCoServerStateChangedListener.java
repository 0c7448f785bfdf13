/* Stand-in for the SAP JCo 3 library com.sap.conn.jco.server (proprietary, not served by any registry): told of each change of a server's state. */
package com.sap.conn.jco.server;

public interface JCoServerStateChangedListener {
    void serverStateChangeOccurred(JCoServer server, JCoServerState oldState, JCoServerState newState);
}
