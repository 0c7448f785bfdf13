package com.torvevia.datafederator.wrappers.Common;

import java.util.Properties;

/**
 * A property helper that looks first for user defined values, then for default values, else return null.
 * <p>
 * Intended usage:
 * <pre>
 * WrapperPropertiesHelper propertyHelper = new WrapperPropertiesHelper(customProperties,DEFAULT_PROPERTIES);
 * String loginTimeout = propertyHelper.getAttributeValue(LOGINTIMEOUT_PROPERTY_NAME);
 * </pre>
 */
public class WrapperPropertiesHelper extends PropertiesHelper {

    private Properties customProperties;
    private Properties defaultProperties;

    /**
     * Constructor
     *
     * @param customProperties custom properties
     * @param defaultProperties default properties
     */
    public WrapperPropertiesHelper(Properties customProperties, Properties defaultProperties) {
        this.customProperties = customProperties;
        this.defaultProperties = defaultProperties;
    }

    /**
     * Returns the attribute value. <br>
     * Returns user defined value, else returns default value, else null.
     *
     * @param attributeName the attribute name.
     * @return the attribute value.
     */
    @Override
    public String getAttributeValue(String attributeName) {
        // containsKey is checked, not a null from getProperty, so a user entry always wins over
        // the default, even an empty one.
        if ((customProperties != null) && (customProperties.containsKey(attributeName))) {
            return customProperties.getProperty(attributeName);
        }
        // Either Properties may be null; a null set is treated as having no entries.
        if ((defaultProperties != null) && (defaultProperties.containsKey(attributeName))) {
            return defaultProperties.getProperty(attributeName);
        }
        // Null means the name is set in neither source.
        return null;
    }

}
