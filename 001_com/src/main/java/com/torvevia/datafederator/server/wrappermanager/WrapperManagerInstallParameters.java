/*
 * Supplies one lazily created parameter set for the wrappermanager component, with creation
 * guarded by the class lock. shutdown discards the shared instance before the parent shuts down,
 * so a later getInstance builds a fresh one.
 */
package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.server.params.InstallParameters;

public class WrapperManagerInstallParameters extends InstallParameters {
  
  public static final Component COMPONENT = new Component(WrapperManagerInstallParameters.class.getPackage(), "wrappermanager");
  
  private static WrapperManagerInstallParameters theInstance;
  
  private WrapperManagerInstallParameters() {
    super(COMPONENT);
  }

  public static synchronized WrapperManagerInstallParameters getInstance() {
    if (theInstance == null) {
      theInstance = new WrapperManagerInstallParameters();
    }
    return theInstance;
  }

  @Override
  public void shutdown() {
    theInstance = null;
    super.shutdown();
  }
}
