/* Stand-in for the SAP JCo 3 library com.sap.conn.jco.server (proprietary, not served by any registry): told of an Error thrown while a server handles a call. */
package com.sap.conn.jco.server;

public interface JCoServerErrorListener {
    void serverErrorOccurred(JCoServer server, String connectionID, JCoServerContextInfo serverCtx, Error error);
}
