package com.torvevia.datafederator.sourcedefiner;

/**
 * a simple configuration property 
 * A connection attribute is not necessarily a java property.
 *
 */
public interface SimpleConfigurationProperty {
    /**
     * Get the property name 
     */
    public String getName();

    /**
     * Get the property value
     * @return the property value, null if no value is set
     */
    public String getValue();

}
