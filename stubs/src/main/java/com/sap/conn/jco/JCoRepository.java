/* Stand-in for the SAP JCo 3 library com.sap.conn.jco (proprietary, not served by any registry): the function modules a
   BW system offers, i.e. the ones RemoteFunctionModules implements. */
package com.sap.conn.jco;

public class JCoRepository {
    JCoRepository() {
    }

    /** @return a new, empty call of the function module, or null if the system has no module of that name */
    public JCoFunction getFunction(String name) throws JCoException {
        return RemoteFunctionModules.newFunction(name);
    }
}
