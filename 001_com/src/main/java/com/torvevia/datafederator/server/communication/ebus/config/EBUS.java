package com.torvevia.datafederator.server.communication.ebus.config;

import java.util.Properties;

/**
 * Warning: setProperties changes some values in orbProps.
 */
public class EBUS {
  public static final void setProperties(
  final Properties orbProps) {
    // Because the options are applied last, entries already in orbProps keep their values and only
    // missing keys are added.
    final CorbaParameters corbaParams = new CorbaParameters(orbProps, true);
    corbaParams.addPropertiesTo(orbProps);
  }
}
