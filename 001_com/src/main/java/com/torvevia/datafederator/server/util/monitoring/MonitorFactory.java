package com.torvevia.datafederator.server.util.monitoring;

/**
 * Factory for Monitors.
 * 
 */
public interface MonitorFactory
{
    /**
     * Initializes an instance of Monitor.
     * @param monitorName monitor name. 
     * @return monitor instance built from factory.
     */
    public Monitor getMonitor(String monitorName);
}
