package com.torvevia.datafederator.server.core;

import java.util.Properties;

/**
 * Represent a frozen snapshot of the wrapper configuration at a given period of time.
 * This interface is only a read-only accessor.
 * 
 * This interface is used to expose the wrapper configuration outside of the wrapper repository.
 *
 */
public interface WrapperConfiguration {
    
    /**
     * Get the ID of the wrapper configuration.
     * @return the wrapper configuration ID.
     */
    public String getID();
    
    /**
     * Get the wrapper configuration definition.
     * @return the wrapper configuration definition.
     */
    public String getDefinition();
    
    /**
     * Get the wrapper configuration definition version.
     * @return the wrapper configuration definition version.
     */
    public long getDefinitionVersion();
    
    /**
     * Get the wrapper configuration refresh version.
     * @return the wrapper configuration refresh version.
     */
    public long getRefreshVersion();
    
    /**
     * Get the wrapper properties. Never returns null.
     * @return the wrapper properties.
     */
    public Properties getProperties();
    
    /**
     * Get the wrapper configuration properties version.
     * @return the wrapper properties version.
     */
    public long getPropertiesVersion();
}
