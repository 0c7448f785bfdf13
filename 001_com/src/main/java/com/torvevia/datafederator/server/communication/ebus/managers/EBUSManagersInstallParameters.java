package com.torvevia.datafederator.server.communication.ebus.managers;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.server.params.InstallParameters;

/**
 * This class represents installation parameters for the EBUS managers.
 */
public class EBUSManagersInstallParameters extends InstallParameters {

  static final Component COMPONENT = new Component(
      EBUSManagersInstallParameters.class.getPackage(), "ebusmanagers");

  /** Unique instance of this class (singleton). */
  private static EBUSManagersInstallParameters theInstance;

  /**
   * Private constructor, mandatory for a singleton.
   */
  private EBUSManagersInstallParameters() {
    super(COMPONENT);
  }

  /**
   * Gets the unique instance of this class.
   * 
   * @return the unique instance of this class
   */
  public static synchronized EBUSManagersInstallParameters getInstance() {
    if (theInstance == null) {
      // The instance is created lazily on first use, under the class lock.
      theInstance = new EBUSManagersInstallParameters();
    }
    return theInstance;
  }

  /**
   * @see com.torvevia.datafederator.server.params.InstallParameters#shutdown()
   */
  public void shutdown() {
    // Clearing the reference makes the next getInstance call build a new instance.
    theInstance = null;
    super.shutdown();
  }

}
