/*
 * Write side of a Configuration: registering properties, reaching their concrete objects by name,
 * and setting values that may be rejected.
 */
package com.torvevia.datafederator.sourcedefiner.impl;

import com.torvevia.datafederator.sourcedefiner.CheckerException;
import com.torvevia.datafederator.sourcedefiner.Configuration;
import com.torvevia.datafederator.sourcedefiner.ConfigurationProperty;

public interface ConfigurationCreator extends Configuration {
    public abstract void addConfigurationProperty(ConfigurationProperty prop);

    public abstract ConfigurationPropertyImpl getConfigurationPropertyImpl(String name);

    /**
     * Throws CheckerException when the property's checker rejects the value.
     */
    public abstract void setPropertyValue(String propertyName, String propertyValue) throws CheckerException;
}
