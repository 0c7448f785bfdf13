/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   the environment: per-(network layer, database) profiles and the default Java type of each SQL type. */
package com.torvevia.connectionserver;

import com.sap.connectivity.foundation.api.CSException;

public interface Environment {
    void SQLBinding(SQLType sqlType, JAVAType javaType) throws CSException;

    JobProfile JobProfile(String networkLayer, String dbms) throws CSException;

    DictionaryProfile DictionaryProfile(String networkLayer, String dbms) throws CSException;

    void close();
}
