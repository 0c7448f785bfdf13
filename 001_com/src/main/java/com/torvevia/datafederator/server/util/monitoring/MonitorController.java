package com.torvevia.datafederator.server.util.monitoring;

/**
 * Monitor controller interface.
 * 
 */
public interface MonitorController
{
    /**
     * Set this monitor monitoring level; used to decide if given monitoring data must be read according to its
     * message definition level and the requested monitoring level.
     * @param monitoringLevel monitoring level.
     */
    public void setLevel(Level monitoringLevel) throws MonitorException;

    /**
     * @return monitoring level.
     */
    public Level getLevel();

    /**
     * Whether this monitor is interested for this message according to its level or state.
     * @param message message definition.
     * @return true if this monitor is interested for this message.
     */
    public boolean isActivated(MessageDef message);
}
