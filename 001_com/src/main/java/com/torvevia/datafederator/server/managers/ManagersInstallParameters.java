package com.torvevia.datafederator.server.managers;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.server.params.InstallParameters;

/**
 * Install parameter relative to LeSelect managers.
 */
public class ManagersInstallParameters extends InstallParameters
{
  
  static final Component COMPONENT = new Component (ManagersInstallParameters.class.getPackage (), "lsmanagers");
  private static ManagersInstallParameters theInstance = null;

  private ManagersInstallParameters() {
    super(COMPONENT);
  }
  
  /**
   * Returns one (initialising it if necessary) instance of specialized
   * install parameter manager.
   * @return specialized install parameter manager.
   */
  public synchronized static ManagersInstallParameters getInstance()
  {
    // Lazy singleton under the class lock. It is cleared by shutdown, so a later call builds a
    // fresh instance.
    if (theInstance == null) theInstance = new ManagersInstallParameters();
    return theInstance;
  }
  
  @Override
  public void shutdown() {
    // The instance is cleared before the parent shutdown, so getInstance after shutdown never
    // returns the stopped object.
    theInstance = null;
    super.shutdown();
  }

}
