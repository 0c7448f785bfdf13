/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   creates dictionaries; the connect string holds the JDBC URL (see Job). */
package com.torvevia.connectionserver;

import com.sap.connectivity.foundation.api.CSException;

public interface DictionaryFactory {
    Object CreateDictionary(String connectString, String networkLayer, String dbms) throws CSException;

    Object CreateDictionary(String connectString, String networkLayer, String dbms, DictionaryPropertySet properties) throws CSException;
}
