/*
 * Holds one eagerly built instance that passes its class and a properties resource path to
 * ProductVersion, then labels full component names as the query server or its embedded JDBC
 * driver.
 */
package com.torvevia.datafederator.server.legacycore;

import com.torvevia.datafederator.common.ProductVersion;

public class QSVersion extends ProductVersion {

  private static final QSVersion PRODUCT_VERSION = new QSVersion();

  private QSVersion() {
    super(QSVersion.class, "resource/qs_version_files.properties");
  } 

  public static final ProductVersion getInstance() {
    return PRODUCT_VERSION;
  }
  
  public String getFullComponentName(boolean full) {
    return super.getFullComponentName("Query Server", full);
    
  }
  
  /**
   * Static entry point that routes through the shared singleton, so the driver name uses the same
   * version data as getInstance.
   */
  public static String getAsDriverName(boolean full) {
    return PRODUCT_VERSION.getDriverName(full);
  }
  
  String getDriverName(boolean full) {
    return super.getFullComponentName("Query Server Embedded JDBC Driver", full);
    
  }
  
  
}
