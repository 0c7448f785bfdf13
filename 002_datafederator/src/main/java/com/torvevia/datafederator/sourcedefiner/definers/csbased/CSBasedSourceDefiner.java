package com.torvevia.datafederator.sourcedefiner.definers.csbased;

import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefiner;
import com.torvevia.datafederator.sourcedefiner.connection.ConnectionException;

/**
 * Source definer whose connections go through a connection server, limited to the server and DBMS
 * combinations that DataFederator accepts.
 */
public interface CSBasedSourceDefiner
    extends DataFederatorSourceDefiner {
  /**
   * Gets the configuration corresponding to this DataFederatorSourceDefiner.
   *
   * @return the configuration of this DataFederatorSourceDefiner
   */
  CSBasedConfiguration getConfiguration();

  /**
   * Returns an array containing all combinations {server, dbms} supported by DataFederator.
   */
  ConnectionServerConnectivity[] getConnectionServerConnectivities()
      throws ConnectionException;

  /**
   * Tests if a server/database dbms is supported by DataFederator.
   */
  boolean isConnectionServerConnectivitySupported(String dbms, String server)
      throws ConnectionException;
}
