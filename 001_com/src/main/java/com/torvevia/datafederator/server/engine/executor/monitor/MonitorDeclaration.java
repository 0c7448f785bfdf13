/*
 * Public names of the two executor monitors; ExecutorMonitorFactory registers each logger under
 * its name and reads its level from "leselect.<name>.level".
 */
package com.torvevia.datafederator.server.engine.executor.monitor;

public enum MonitorDeclaration {
  INTERNAL("monitor.executor.internal"),
  EXTERNAL("monitor.executor.external")
  ;

  private String publicName;

  private MonitorDeclaration(String publicName) {
    this.publicName = publicName;
  }

  public String getPublicName() {
    return this.publicName;
  }
}
