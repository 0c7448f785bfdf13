/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   entry point; every implementation ID gives an in-process environment that reaches databases through java.sql.DriverManager. */
package com.torvevia.connectionserver;

import com.sap.connectivity.foundation.api.CSException;

public class ConnectionServer {
    public enum ImplementationID { csEX, csJAVA, csLIB, csOCA }

    private ConnectionServer() {
    }

    /** Returns an object that is an Environment, a JobFactory, a DictionaryFactory and a CORBAEnvironment. */
    public static Object getInstance(ImplementationID id) throws CSException {
        return new JdbcEnvironment();
    }
}
