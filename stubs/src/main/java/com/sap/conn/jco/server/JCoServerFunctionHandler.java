/* Stand-in for the SAP JCo 3 library com.sap.conn.jco.server (proprietary, not served by any registry): the code a server runs for a function module called on it. */
package com.sap.conn.jco.server;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoFunction;

public interface JCoServerFunctionHandler {
    void handleRequest(JCoServerContext context, JCoFunction function) throws AbapException;
}
