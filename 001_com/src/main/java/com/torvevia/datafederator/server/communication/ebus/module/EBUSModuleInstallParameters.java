/*
 * Lazily creates one shared set of install parameters for this module under the
 * EBUSModuleExceptionHelper component. CorbaModule reads its IOR port from it.
 */
package com.torvevia.datafederator.server.communication.ebus.module;

import com.torvevia.datafederator.server.params.InstallParameters;

/**
 * Provides methods to get the configurable parameters relative to the module.
 */
public class EBUSModuleInstallParameters extends InstallParameters {

  private static EBUSModuleInstallParameters theInstance;

  private EBUSModuleInstallParameters() {
    super(EBUSModuleExceptionHelper.COMPONENT);
  }


  /**
   * Synchronized, so concurrent first calls create a single instance.
   */
  public static synchronized EBUSModuleInstallParameters getInstance() {
    if (theInstance == null) {
      theInstance = new EBUSModuleInstallParameters();
    }
    return theInstance;
  }

  /* (non-Javadoc)
   * @see com.torvevia.datafederator.server.params.InstallParameters#shutdown()
   */
  @Override
  public void shutdown() {
    // Clearing the instance makes the next getInstance build a fresh one after shutdown.
    theInstance = null;
    super.shutdown();
  }

}
