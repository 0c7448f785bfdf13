package com.torvevia.datafederator.server.util.monitoring;

/**
 * Monitoring level definition.
 */
public enum Level
{
    /**
     * No monitoring.
     */
    L0,
    /**
     * Monitoring level 1.
     */
    L1,
    /**
     * Monitoring level 2.
     */
    L2,
    /**
     * Monitoring level 3.
     */
    L3,
    /**
     * Full monitoring.
     */
    L4,
}
