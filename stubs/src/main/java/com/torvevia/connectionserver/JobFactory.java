/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   creates jobs; the connect string holds the JDBC URL (see Job). */
package com.torvevia.connectionserver;

import com.sap.connectivity.foundation.api.CSException;

public interface JobFactory {
    Object CreateJob(String connectString, String networkLayer, String dbms) throws CSException;

    Object CreateJob(String connectString, String networkLayer, String dbms, JobPropertySet properties) throws CSException;
}
