package com.torvevia.datafederator.wrappers.Common;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.common.MessageHelper;
import com.torvevia.datafederator.spi.wrapper.WrapperPropertyInfo;
import com.torvevia.datafederator.spi.wrapper.WrapperPropertyValueChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * A class used to add properties to the list of {@link WrapperPropertyInfo}
 */
public class WrapperPropertyInfoBuilder {
    
    /**
     * Descriptions are looked up as "DESCRIPTION_" plus the property name, so every added name
     * needs such a key in the component's bundle.
     */
    private static final String DESCRIPTION_PREFIX = "DESCRIPTION_";
    
    private final Component component;
    private final Locale locale;
    private final Properties customProperties;
    private final Properties defaultProperties;
    /**
     * Properties are kept in the order they were added; getWrapperPropertyInfo returns them in
     * that order, and adding the same name twice yields two entries.
     */
    private List<WrapperPropertyInfo> propertyInfoList = new ArrayList<WrapperPropertyInfo>();
    
    /**
     * Inner class so getDescription can read the builder's component and locale at call time
     * rather than storing its own text.
     */
    class PropertyInfo implements WrapperPropertyInfo {
        private String name;
        private String type;
        private String defaultValue;
        private String currentValue;
        private boolean isUserDefined;
        private WrapperPropertyValueChecker valueChecker;

        PropertyInfo(final String name, final String type, final String defaultValue, final String currentValue, final boolean isUserDefined, final WrapperPropertyValueChecker valueChecker) {
            this.name = name;
            this.type = type;
            this.defaultValue = defaultValue;
            this.currentValue = currentValue;
            this.isUserDefined = isUserDefined;
            this.valueChecker = valueChecker;
        }

        /**
         * {@inheritDoc}
         */
        public String getCurrentValue() {
            return currentValue;
        }

        /**
         * {@inheritDoc}
         */
        public String getDefaultValue() {
            return defaultValue;
        }

        /**
         * {@inheritDoc}
         */
        public String getDescription() {
            // Resolved on each call, not cached; a missing key is handled however MessageHelper
            // handles it.
            return MessageHelper.format(component, locale, DESCRIPTION_PREFIX + name, new Object[0]);
        }

        /**
         * {@inheritDoc}
         */
        public String getName() {
            return name;
        }

        /**
         * {@inheritDoc}
         */
        public String getType() {
            return type;
        }

        /**
         * {@inheritDoc}
         */
        public boolean isUserDefined() {
            return isUserDefined;
        }

        /**
         * {@inheritDoc}
         */
        public WrapperPropertyValueChecker getValueChecker() {
            return valueChecker;
        }
    }
    
    public WrapperPropertyInfoBuilder(final Component component, final Locale locale, final Properties customProperties, final Properties defaultProperties) {
        this.component = component;
        this.locale = locale;
        this.customProperties = customProperties;
        this.defaultProperties = defaultProperties;
    }

    /**
     * Add a custom property to the wrapper property list
     * 
     * @param name
     *            The name of this custom property. Must be defined in the resources bundle
     * @param type
     *            The type of this custom property (String, int, boolean, password...)
     * @param fallbackValue
     *            The fallback value for this custom property
     */
    public void addPropertyInfo(final String name, final String type, final String fallbackValue) throws UndefinedParameterException {
        // The throws clause is declared, but the private add never throws
        // UndefinedParameterException.
        add(name, type, fallbackValue);
    }

    /**
     * Add a custom property to the wrapper property list
     * 
     * @param name
     *            The name of this custom property. Must be defined in the resources bundle
     * @param type
     *            The type of this custom property (String, int, boolean, password...)
     * @param fallbackValue
     *            The fallback value for this custom property
     * @param valueChecker
     *            The class use to check if the custom property is valid   
     */
    public void addPropertyInfo(final String name, final String type, final String fallbackValue, final WrapperPropertyValueChecker valueChecker) throws UndefinedParameterException {
        add(name, type, fallbackValue, valueChecker);
    }

    /**
     * Add a custom property to the wrapper property list
     * 
     * @param name
     *            The name of this custom property. Must be defined in the resources bundle
     * @param type
     *            The type of this custom property (String, int, boolean, password...)
     * @param fallbackValue
     *            The fallback value for this custom property
     */
    public void addPropertyInfo(final String name, final String type, final Integer fallbackValue) throws UndefinedParameterException {
        // A null Integer stays null rather than becoming the string "null" through String.valueOf.
        if (fallbackValue == null) {
            add(name, type, null);
        }
        else {
            add(name, type, String.valueOf(fallbackValue));
        }
    }

    /**
     * Add a custom property to the wrapper property list
     * 
     * @param name
     *            The name of this custom property. Must be defined in the resources bundle
     * @param type
     *            The type of this custom property (String, int, boolean, password...)
     * @param fallbackValue
     *            The fallback value for this custom property
     */
    public void addPropertyInfo(final String name, final String type, final boolean fallbackValue) throws UndefinedParameterException {
        // Stored as "true" or "false".
        add(name, type, String.valueOf(fallbackValue));
    }
    
    /**
     * @return All the custom properties of the wrapper
     */
    public WrapperPropertyInfo[] getWrapperPropertyInfo() {
        // Returns a new array each call, so callers can't add to or remove from the internal list
        // through it.
        final WrapperPropertyInfo[] array = new WrapperPropertyInfo[propertyInfoList.size()];
        return propertyInfoList.toArray(array);
    }
    
    /**
     * Default resolution: the default-properties entry, else fallbackValue. Current value: the
     * custom entry when its key is present, else the default. For example, with default "30", no
     * custom entry and fallback "10", both default and current are "30" and isUserDefined is
     * false.
     */
    private void add(final String name, final String type, final String fallbackValue) {
        
        boolean isUserDefined = false;
        // Get the default value from the properties file
        String defaultValue = null;
        if (defaultProperties != null) {
            // getProperty returning null makes a key absent here indistinguishable from no default
            // file, so the fallback applies.
            defaultValue = defaultProperties.getProperty(name); 
        }
        // If not found, use the fallback value
        if (defaultValue == null) {
            defaultValue = fallbackValue;
        }
        
        String currentValue = null;
        // Presence of the key, not a non-null value, marks the property as user defined.
        if (customProperties != null && customProperties.containsKey(name)) {
            currentValue = customProperties.getProperty(name);
            isUserDefined = true;
        }
        else {
            currentValue = defaultValue;
            isUserDefined = false;
        }
        
        propertyInfoList.add(new PropertyInfo(name, type, defaultValue, currentValue, isUserDefined, null));
    }
    
    /**
     * Same resolution as the three-argument add, but it keeps the given checker, which may be
     * null.
     */
    private void add(final String name, final String type, final String fallbackValue, WrapperPropertyValueChecker valueChecker) {
        
        boolean isUserDefined = false;
        // Get the default value from the properties file
        String defaultValue = null;
        if (defaultProperties != null) {
            defaultValue = defaultProperties.getProperty(name); 
        }
        // If not found, use the fallback value
        if (defaultValue == null) {
            defaultValue = fallbackValue;
        }
        
        String currentValue = null;
        if (customProperties != null && customProperties.containsKey(name)) {
            currentValue = customProperties.getProperty(name);
            isUserDefined = true;
        }
        else {
            currentValue = defaultValue;
            isUserDefined = false;
        }
        
        propertyInfoList.add(new PropertyInfo(name, type, defaultValue, currentValue, isUserDefined, valueChecker));
    }

}
