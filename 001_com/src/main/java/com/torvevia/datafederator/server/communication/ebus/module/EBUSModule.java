/*
 * Concrete CORBA module: EBUS supplies the ORB properties, ORB.init receives no command-line
 * arguments, and the module name is fixed.
 */
package com.torvevia.datafederator.server.communication.ebus.module;

import com.torvevia.datafederator.server.communication.ebus.config.EBUS;
import com.torvevia.datafederator.server.communicationinterface.module.CommModuleException;

import java.util.Properties;

public class EBUSModule extends CorbaModule {

  /**
   * @see com.torvevia.datafederator.server.communication.ebus.module.CorbaModule#specificInitialize(java.util.Properties)
   */
  @Override
  protected String[] specificInitialize(Properties orbProps) throws CommModuleException {
    // EBUS fills orbProps before ORB.init reads them.
    EBUS.setProperties(orbProps);
    return new String[] {};
  }
  
  /**
   * @see com.torvevia.datafederator.server.communicationinterface.module.CommModule#getName()
   */
  @Override
  public String getName() {
    return "EBUSModule";
  }
}
