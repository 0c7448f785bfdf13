package com.torvevia.datafederator.server.util.monitoring;

/**
 * Monitor interface.<br/>
 * Describes with 2 different facets a consumer of monitoring data.
 * 
 */
public interface Monitor extends MonitorEventListener, MonitorController
{
}
