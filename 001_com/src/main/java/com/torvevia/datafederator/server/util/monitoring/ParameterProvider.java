package com.torvevia.datafederator.server.util.monitoring;

/**
 * Interface dedicated to provide monitoring framework parameters.
 * 
 * Parameters are used by the 2 following group of classes:<br/>
 * 1) monitors that wish to enable edited parameters;<br/>
 * 2) message producers that check parameters consistency to enhance a monitoring action.<br/>
 * 
 */
public interface ParameterProvider
{
    /**
     * Gets the monitoring level value.
     * @return monitoring level value.
     */
    public Level getLevel();

    /**
     * Gets the monitoring value associated with this key.
     * @param key key to value to get.
     * @return monitoring value.
     */
    public String getParameter(String key);
}
