/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   an environment bound to a remote session. */
package com.torvevia.connectionserver;

import com.sap.connectivity.foundation.api.CSException;

public interface CORBAEnvironment {
    void sessionID(String serializedSession) throws CSException;
}
