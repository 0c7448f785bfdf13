package com.torvevia.datafederator.server.engine.executor.monitor;

import com.torvevia.datafederator.server.util.monitoring.Level;
import com.torvevia.datafederator.server.util.monitoring.MonitorInstallParameters;
import com.torvevia.datafederator.server.util.monitoring.ParameterProvider;
import com.sap.tracelog.TraceLog;

/**
 * Specific implementation of the {@link ParameterProvider} interface to be used by {@link Monitor}.<br>
 * It reads the value of the monitoring Level from the install parameters, under the key
 * "leselect.&lt;monitor name&gt;.level".
 */
public class MonitorParameterReader implements ParameterProvider {

  private static final String PREFIX = "leselect.";
  private static final String POSTFIX = ".level";

  private final String levelParameterName;

  public MonitorParameterReader(String monitorName) {
    // For example, "monitor.executor.internal" gives the key
    // "leselect.monitor.executor.internal.level".
    this.levelParameterName = PREFIX + monitorName + POSTFIX;
  }

  /**
   * Get the monitoring level from the install parameters.
   *
   * @return the monitoring level, or L0 if it could not be read
   */
  @Override
  public Level getLevel() {

    Level level;

    try {
      int reader = MonitorInstallParameters.getInstance().getInt(this.levelParameterName);
      // The integer is used as an ordinal of Level. Any negative or out-of-range value throws, and
      // that is caught below.
      level = Level.values()[reader];
    } catch (Throwable e) {
      TraceLog.Warning(e, "Error reading monitoring level, monitor disabled", e);
      level = Level.L0;
    }

    return level;
  }

  @Override
  public String getParameter(String name) {
    // Always returns null; only the level is provided.
    return null;
  }

}
