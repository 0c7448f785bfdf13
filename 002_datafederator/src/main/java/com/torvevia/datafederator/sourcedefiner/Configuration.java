package com.torvevia.datafederator.sourcedefiner;

/**
 * A set of named configuration properties, with completion tracked over the mandatory ones.
 */
public interface Configuration {
    /**
     * get the configuration properties
     * @return the configuration properties
     */
    public ConfigurationProperty[] getConfigurationProperties();
    
    /**
     * Is the configuration completed
     * i.e. all mandatory {@link ConfigurationProperty} have been initialized
     * @return true if all mandatory {@link ConfigurationProperty} have been initialized
     */
    public boolean isCompleted();
    
    /**
     * Is the configuration contains property
     * @param propertyName the property's name
     * @return the configuration property with {@link ConfigurationProperty#getName} equals to propertyName 
     */
    public ConfigurationProperty getConfigurationProperty(String propertyName);
    
    /**
     * get the not completed mandatory properties
     * dependent (deactivated) properties are ignored
     * @return the not completed mandatory properties
     */
    public String [] getNotCompletedMandatoryProperties();
}
