package com.torvevia.datafederator.server.communication.ebus.module;

/**
 * This class has the responsibility of holding the versioning numbers
 * of the communication protocol.
 */

public class CommunicationCompatibility {
  
  /**
   * if this version is changed the protocol has been modified and all components in the system
   * must be updated in order not to break compatibility
   */
  private static final int COMM_MODULE_VERSION = 5;

  /**
   * this field marks the minimum version the Communication Module must hold in order not to
   * generate compatibility problems with the other field
   */
  private static final int MIN_SITE_COMM_VERSION = 4;

  /**
   * Current protocol version of this module; change it together with every peer component.
   */
  public static final int getCommModuleVersion() {
    return COMM_MODULE_VERSION;
  }

  /**
   * Lowest peer communication version still accepted as compatible.
   */
  public static final int getMinSiteCommVersion() {
    return MIN_SITE_COMM_VERSION;
  }
}
