package com.torvevia.datafederator.server.engine.executor.monitor;

import com.torvevia.datafederator.server.util.monitoring.Level;
import com.torvevia.datafederator.server.util.monitoring.Monitor;
import com.torvevia.datafederator.server.util.monitoring.MonitorException;
import com.torvevia.datafederator.server.util.monitoring.MonitorFactory;
import com.torvevia.datafederator.server.util.monitoring.helpers.logger.CategoryLogger;
import com.torvevia.datafederator.server.util.monitoring.helpers.logger.LevelChangeAwareLogger;
import com.torvevia.datafederator.server.util.monitoring.helpers.logger.MessageLogger;

import java.util.HashMap;

/**
 * Bean that provide monitor definitions to {@link Monitor} objects. The provider must be instantiated
 * and registered in the {@link MonitorManager} before creating any Monitor.
 */
public class ExecutorMonitorFactory implements MonitorFactory {

  // Indicates initialization
  private static boolean ready = false;

  // The list of Monitor definitions
  private static HashMap<String, LevelChangeAwareLogger<?>> monitors;

  /**
   * Contructor: if the list is not already loaded then load it.
   *
   * @throws MonitorException if initialization was not successfull
   */
  public ExecutorMonitorFactory() throws MonitorException {
    // The flag is static, so the monitors are built once and shared by every instance.
    if (!ready) {
      init();
    }
  }

  /**
   * Instantiate and register all Monitor definitions
   */
  private synchronized void init() throws MonitorException {

    monitors = new HashMap<String, LevelChangeAwareLogger<?>>();

    /*
     * Internal message monitor
     */

    LevelChangeAwareLogger<?> messageMonitor = new MessageLogger(MonitorDeclaration.INTERNAL
        .getPublicName(), MonitorDeclaration.INTERNAL.getPublicName());

    // The internal message monitor may go up to L4, while the external one is capped at L3.
    messageMonitor.setMaxPermissibleLevel(Level.L4);

    MonitorParameterReader provider = new MonitorParameterReader(MonitorDeclaration.INTERNAL
        .getPublicName());

    // The provider is attached before the level is read, so both use the same parameter key.
    messageMonitor.setParameterProvider(provider);

    // If the install parameter is missing or out of range, the provider returns L0.
    messageMonitor.setLevel(provider.getLevel());

    monitors.put(MonitorDeclaration.INTERNAL.getPublicName(), messageMonitor);

    /*
     * External category monitor
     */

    messageMonitor = new CategoryLogger(MonitorDeclaration.EXTERNAL.getPublicName(),
        MonitorDeclaration.EXTERNAL.getPublicName());

    messageMonitor.setMaxPermissibleLevel(Level.L3);

    provider = new MonitorParameterReader(MonitorDeclaration.EXTERNAL.getPublicName());

    messageMonitor.setParameterProvider(provider);

    messageMonitor.setLevel(provider.getLevel());

    monitors.put(MonitorDeclaration.EXTERNAL.getPublicName(), messageMonitor);

    // This is set only after both monitors are in the map.
    ready = true;

  }

  /**
   * Get the monitors declared in the factory
   *
   * @param name the name of the Monitor to be returned
   * @return the Monitor or null if not found
   */
  @Override
  public final Monitor getMonitor(String name) {
    // Returns null for a name that is not declared in MonitorDeclaration.
    return monitors.get(name);
  }
}
