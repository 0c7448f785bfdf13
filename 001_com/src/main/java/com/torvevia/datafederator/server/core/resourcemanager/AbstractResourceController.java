package com.torvevia.datafederator.server.core.resourcemanager;

import com.torvevia.datafederator.server.legacycore.ResourceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Abstract implementation of a resource controller populated with no properties.
 *
 * To use this class effectively, you must use the {@link #register(String, ValueChecker)}
 * recording property names and value checkers.
 *
 *
 */
abstract class AbstractResourceController
        implements
        ResourceController {
    /**
     * Checker wrapping the logic to validate any property value.
     *
     */
    interface ValueChecker {
        /** Tests if a value is valid wrt a given property. This method must be independent
         * of any property name knowledge.
         *
         * @param propValue The property value to test.
         * @return True if the value is valid.
         */
        boolean isValid(String propValue);
    }

    /**
     * Checker that blindly accepts anything.
     *
     */
    static class YesValueChecker
            implements
            ValueChecker {
        //
        // Implements ValueChecker
        //
        public boolean isValid(String propertyValue) {
            return true;
        }
    }

    /**
    * Checker that checks integer-compatible value.
    *
    */
    static class IntValueChecker
            implements
            ValueChecker {
        //
        // Implements ValueChecker
        //
        public boolean isValid(String propertyValue) {
            try {
                // Integer.valueOf accepts an optional leading sign but no surrounding spaces or
                // decimals, so "-5" passes while " 5" and "5.0" fail; values outside the int range
                // also fail.
                Integer.valueOf(propertyValue);
                return true;
            }
            catch (NumberFormatException e) {
                return false;
            }
        }
    }

    /**
     * Checker that checks boolean-compatible value.
     *
     */
    static class BooleanValueChecker
            implements
            ValueChecker {
        //
        // Implements ValueChecker
        //
        public boolean isValid(String propertyValue) {
            // Only the four words YES, TRUE, NO and FALSE pass, in any case; "1", "0" and "" fail,
            // and a null value throws instead of returning false.
            return (propertyValue.equalsIgnoreCase("YES")
                    || propertyValue.equalsIgnoreCase("TRUE")
                    || propertyValue.equalsIgnoreCase("NO") || propertyValue
                    .equalsIgnoreCase("FALSE"));
        }
    }

    /**
     * Checker that checks whether a String equals any element in a list
     * (case is ignored).
     *
     */
    static class EnumValueChecker
            implements
            ValueChecker {
        private String[] enumValues;

        /**
         * Constructor.
         * @param enumValues The array of accepted values.
         */
        EnumValueChecker(String[] enumValues) {
            this.enumValues = enumValues;
        }

        //
        // Implements ValueChecker
        //
        public boolean isValid(String propertyValue) {
            // Matching ignores case, so "Text" passes for an accepted "TEXT"; an empty array
            // rejects every value, and a null value throws.
            for (int i = 0; i < enumValues.length; i++) {
                if (propertyValue.equalsIgnoreCase(enumValues[i])) { return true; }
            }
            return false;
        }
    }

    /**
     * The default accept-all checker.
     */
    protected final static ValueChecker YES_CHECKER = new YesValueChecker();
    /**
     * The integer test checker.
     */    
    protected final static ValueChecker INT_CHECKER = new IntValueChecker();
    /**
     * The default boolean checker.
     */
    protected final static ValueChecker BOOLEAN_CHECKER = new BooleanValueChecker();

    /**
     * Structure to hold property name and its right-cased version along a
     * reference to a value checker.
     *
     */
    class PropertyDescriptor {
        private String canonicalPropertyName;
        private ValueChecker checker;

        /**
         * Constructor.
         * @param canonicalPropName The correctly-cased representation of the property name.
         * @param checker The property value checker.
         */
        /*package*/PropertyDescriptor(String canonicalPropName,
                ValueChecker checker) {
            this.canonicalPropertyName = canonicalPropName;
            this.checker = checker;
        }

        /** Gets the canonical property name. This string is not subject to case
         * interpretation.
         * @return The canonical name for this property.
         */
        /*package*/String getCanonicalPropertyName() {
            return canonicalPropertyName;
        }

        /**
         * Gets the property value checker.
         * @return The property value checker.
         */
        /*package*/ValueChecker getValueChecker() {
            return checker;
        }
    }

    /** Property descriptors keyed by upper-cased property name. */
    private Map propertiesMap;

    /**
     * Constructor.
     */
    protected AbstractResourceController() {
        this.propertiesMap = new HashMap();
    }

    //
    // Implements ResourceController
    //

    /**
     * Returns the name of the data source type.
     *
     * @return the name of the data source type.
     */
    public abstract String getName();

    /**
     * Returns an iterator to the list of data source property names.
     *
     * To retrieve a properly-cased property name that could be reinjected
     * to the resource manager, please refer to
     * {@link #getCanonicalPropertyName(String)}.
     *
     * Property naming is not case-sensitive as per {@link java.sql.ResultSet#findColumn(String)}.
     *
     * @return an iterator over the list of data source property names.
     */
    public Iterator getPropertyNames() {
        // The map holds descriptors in no set order, so the canonical names are sorted here to
        // give callers a stable alphabetical listing.
        List l = new ArrayList(propertiesMap.size());
        for (Iterator it = propertiesMap.values().iterator(); it.hasNext();) {
            PropertyDescriptor descriptor = (PropertyDescriptor)it.next();
            l.add(descriptor.getCanonicalPropertyName());
        }
        Collections.sort(l);
        return l.iterator();
    }

    /**
     * Returns the canonical representation of a property name. This method
     * will ensure that the property name is effectively
     * acknowledged for a given data source manager.
     *
     * It can be reinjected as is to the resource manager.
     *
     * @param propName the property name to right-case.
     * @return the property name as known by the resource class, or null
     * if no property is matched regardless of the case.
     */
    public String getCanonicalPropertyName(String propName) {
        // Lookup upper-cases with a fixed English locale so that keys match those built in
        // register() whatever the default locale; a locale-dependent upper-case could turn "i"
        // into a dotted capital and miss the key. A null name throws.
        PropertyDescriptor descriptor = (PropertyDescriptor)propertiesMap.get(propName.toUpperCase(Locale.ENGLISH));
        if (descriptor == null) { return null; }
        return descriptor.getCanonicalPropertyName();
    }

    /**
     * Tests whether a given property has an acceptable value.
     *
     * @param propName the name of the property to check.
     * @param propValue the value of the property to check.
     * @return true if the value is valid.
     */
    public boolean isValidPropertyValue(String propName, String propValue) {
        PropertyDescriptor descriptor = (PropertyDescriptor)propertiesMap.get(propName.toUpperCase(Locale.ENGLISH));
        // An unknown property is rejected outright and its checker is never consulted.
        if (descriptor == null) { return false; }
        return descriptor.getValueChecker().isValid(propValue);
    }

    /**
     * Records a property as supported by this controller.
     *
     * @param propName the property name in the correct case (will be used by {@link #getCanonicalPropertyName(String)}).
     * @param validator the value checker.
     */
    protected void register(String propName, ValueChecker validator) {
        // Keys are upper-cased while the descriptor keeps the name as given, so "wsiCompliant" is
        // stored under "WSICOMPLIANT" and handed back unchanged by getCanonicalPropertyName.
        // Registering a name twice in any case replaces the earlier descriptor.
        propertiesMap.put(propName.toUpperCase(Locale.ENGLISH),
                new PropertyDescriptor(propName, validator));
    }
}
