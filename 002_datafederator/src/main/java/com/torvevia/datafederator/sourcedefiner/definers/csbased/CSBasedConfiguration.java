/*
 * Extends Configuration with a network layer, database, connect string and parameter string, each
 * a String getter and setter pair whose setter may reject a value with CheckerException.
 */
package com.torvevia.datafederator.sourcedefiner.definers.csbased;

import com.torvevia.datafederator.sourcedefiner.CheckerException;
import com.torvevia.datafederator.sourcedefiner.Configuration;

public interface CSBasedConfiguration
    extends Configuration {

  void setNetworkLayer(String networkLayer)
      throws CheckerException;

  String getNetworkLayer();

  void setDatabase(String database)
      throws CheckerException;

  String getDatabase();

  void setConnectString(String server)
      throws CheckerException;

  String getConnectString();

  /**
   * Alias name with parameters
   */
  void setParamString(String paramString)
      throws CheckerException;

  String getParamString();
}
