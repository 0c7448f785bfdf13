/*
 * Builds configuration properties for a ConfigurationCreator from SAX events of a definer's
 * property XML. startElement creates the current property, checker or activator, or adds a
 * parameter, value or regex to the current one; endElement attaches each finished checker and
 * activator to the current property and hands the property to the creator. The fields hold this
 * in-progress state between callbacks, so a CHECKER or ACTIVATOR applies to the most recently
 * started PROPERTY, and PARAMETER, VALUE and REGEXP apply to the most recent CHECKER or ACTIVATOR.
 * When CONFIGURATION closes, every property is registered as a dependent of each property its
 * activators name.
 */
package com.torvevia.datafederator.sourcedefiner.impl;

import com.torvevia.datafederator.sourcedefiner.ActivatorReference;
import com.torvevia.datafederator.sourcedefiner.CheckerException;
import com.torvevia.datafederator.sourcedefiner.ConfigurationProperty;
import com.torvevia.datafederator.sourcedefiner.checkers.PropertyCheckerInterface;
import com.torvevia.datafederator.sourcedefiner.checkers.impl.BooleanPropertyChecker;
import com.torvevia.datafederator.sourcedefiner.checkers.impl.DateFormatPropertyChecker;
import com.torvevia.datafederator.sourcedefiner.checkers.impl.IntegerOrEmptyChecker;
import com.torvevia.datafederator.sourcedefiner.checkers.impl.IntegerPropertyChecker;
import com.torvevia.datafederator.sourcedefiner.checkers.impl.ListOrEmptyPropertyChecker;
import com.torvevia.datafederator.sourcedefiner.checkers.impl.ListPropertyChecker;
import com.torvevia.datafederator.sourcedefiner.checkers.impl.PercentageOrIntegerChecker;
import com.torvevia.datafederator.sourcedefiner.checkers.impl.PropertyListItem;
import com.torvevia.datafederator.sourcedefiner.checkers.impl.RegexPropertyChecker;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler for the parsing of property definitions of a definer.
 **/

class PropertiesHandler extends DefaultHandler {
    /**
     * Element names are compared against the qualified name SAX passes, so an element written with
     * a namespace prefix would not match any of them.
     */
    private static final String ELT_PROPERTY = "PROPERTY";
    private static final String ELT_CHECKER = "CHECKER";
    private static final String ELT_PARAMETER = "PARAMETER";
    private static final String ELT_ACTIVATOR = "ACTIVATOR";
    private static final String ELT_VALUE = "VALUE";
    private static final String ELT_REGEXP = "REGEXP";
    private static final String ELT_CONFIGURATION = "CONFIGURATION";
    /**
     * Attribute names read from the elements above.
     */
    private static final String ATT_VALUE = "value";
    private static final String ATT_NAME = "name";
    private static final String ATT_OPTIONAL = "optional";
    private static final String ATT_DEACTIVATED = "deactivated";
    private static final String ATT_IS_EXPOSED_TO_LCM = "isExposedToLCM";
    private static final String ATT_IS_INTERNAL = "isInternal";
    private static final String ATT_MESSAGE = "message";
    private static final String ATT_TYPE = "type";
    private static final String ATT_REGEX = "regex";
    private static final String ATT_CLASS = "class";
    /**
     * Values of a CHECKER's type attribute recognized by createChecker; all but
     * PercentageOrInteger are matched ignoring case.
     */
    private static final String TYPE_LIST = "List";
    private static final String TYPE_LIST_OR_EMPTY = "ListOrEmpty";
    private static final String TYPE_REGEX = "Regex";
    private static final String TYPE_DATEFORMAT = "DateFormat";
    private static final String TYPE_BOOLEAN = "Boolean";
    private static final String TYPE_INTEGER = "Integer";
    private static final String TYPE_INTEGER_OR_EMPTY = "IntegerOrEmpty";
    private static final String TYPE_PERCENTAGE_OR_INTEGER = "PercentageOrInteger";
    /**
     * The creator that receives finished properties and is queried for properties that already
     * exist.
     */
    private ConfigurationCreator config = null;
    /**
     * Current property, checker and activator: each is replaced when its start tag arrives and is
     * read by later callbacks until the next one replaces it.
     */
    private ConfigurationPropertyImpl configProperty = null;
    private PropertyCheckerInterface checker = null;
    private ActivatorReferenceImpl activator = null;
    /**
     * Value and regex lists of the current activator, created fresh in createActivator and handed
     * over at its end tag; both are null until the first ACTIVATOR starts.
     */
    private List<String> propertyValues = null;
    private List<String> regexpValues = null;

    /**
     * Constructor
     * 
     * @param config
     */
    PropertiesHandler(final ConfigurationCreator config) {
        this.config = config;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
     * java.lang.String, java.lang.String)
     */
    @Override
    public void endElement(final String uri, final String localName, final String name)
            throws SAXException {
        if (ELT_CHECKER.equals(name)) {
            // The checker is null when its type was not recognized, and that null is then set on
            // the property.
            configProperty.setChecker(checker);
        } else if (ELT_ACTIVATOR.equals(name)) {
            // The lists are passed only at the end tag, after all VALUE and REGEXP children have
            // been collected.
            activator.setValues(propertyValues, regexpValues);
            configProperty.addActivator(activator);
        } else if (ELT_PROPERTY.equals(name)) {
            // The property reaches the creator only at its end tag, after its checker and
            // activators are attached.
            config.addConfigurationProperty(configProperty);
        } else if (ELT_CONFIGURATION.equals(name)) {
            // Runs after all PROPERTY elements have ended, so every property an activator names
            // has already been added.
            addDepenedencyInformation();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
     * java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(final String uri, final String localName, final String name,
            final Attributes attributes) throws SAXException {
        // Unrecognized elements, CONFIGURATION included, are ignored at their start tag.
        if (ELT_PROPERTY.equals(name)) {
            createConfigurationProperty(attributes);
        } else if (ELT_CHECKER.equals(name)) {
            createChecker(attributes);
        } else if (ELT_PARAMETER.equals(name)) {
            addParameterToChecker(attributes);
        } else if (ELT_ACTIVATOR.equals(name)) {
            createActivator(attributes);
        } else if (ELT_VALUE.equals(name)) {
            addValueToActivator(attributes);
        } else if (ELT_REGEXP.equals(name)) {
            addRegexpToActivator(attributes);
        }
    }

    /**
     * Add a value to the current activator
     * 
     * @param attributes
     */
    private void addValueToActivator(final Attributes attributes) {
        final String value = attributes.getValue(ATT_VALUE);
        // Requires an open ACTIVATOR, since before the first one the list is null; a missing value
        // attribute adds null.
        propertyValues.add(value);
    }

    /**
     * Add a regular expression value to the current activator
     * 
     * @param attributes
     */
    private void addRegexpToActivator(final Attributes attributes) {
        final String value = attributes.getValue(ATT_VALUE);
        // Same precondition as addValueToActivator: the regex list exists only after an ACTIVATOR
        // has started.
        regexpValues.add(value);
    }

    /**
     * Create an activator for the current configuration property
     * 
     * @param attributes
     */
    private void createActivator(final Attributes attributes) {
        final String name = attributes.getValue(ATT_NAME);
        activator = new ActivatorReferenceImpl(name);
        // Fresh lists for each activator keep the values of one activator out of the next.
        propertyValues = new ArrayList<String>();
        regexpValues = new ArrayList<String>();
    }

    /**
     * Add a parameter to the current checker
     * 
     * @param attributes
     */
    private void addParameterToChecker(final Attributes attributes) {
        final String value = attributes.getValue(ATT_VALUE);
        // The cast requires the current checker to be a ListPropertyChecker: any other type throws
        // ClassCastException, and a null checker throws NullPointerException on the call.
        final String message = attributes.getValue(ATT_MESSAGE);
        ((ListPropertyChecker) checker).addPropertyListItem(new PropertyListItem(value, message));
    }

    /**
     * Create the current configuration property
     * 
     * @param attributes
     * @throws SAXException
     */
    private void createConfigurationProperty(final Attributes attributes) throws SAXException {
        final String name = attributes.getValue(ATT_NAME);
        final String value = attributes.getValue(ATT_VALUE);
        final String classname = attributes.getValue(ATT_CLASS);
        // Boolean.valueOf yields true only for "true" ignoring case, so an absent attribute means
        // false.
        final boolean optional = Boolean.valueOf(attributes.getValue(ATT_OPTIONAL));
        final boolean deactivated = Boolean.valueOf(attributes.getValue(ATT_DEACTIVATED));
        final boolean isExposedToLCM = Boolean.valueOf(attributes.getValue(ATT_IS_EXPOSED_TO_LCM));
        final boolean isInternal = Boolean.valueOf(attributes.getValue(ATT_IS_INTERNAL));
        // If given, the type attribute must be a fully qualified class name that Class.forName can
        // load; otherwise the parse stops with a SAXException.
        final String type = attributes.getValue(ATT_TYPE);
        Class<?> clazz = null;
        if (type != null) {
            try {
                clazz = Class.forName(type);
            } catch (final ClassNotFoundException e) {
                throw new SAXException(e);
            }
        }
        // A property already known to the creator is reused: only its optional flag is updated
        // here, while deactivated, isExposedToLCM, isInternal and class are ignored; the type and
        // value below still apply.
        if (config.getConfigurationProperty(name) != null) {
            configProperty = (ConfigurationPropertyImpl) config.getConfigurationProperty(name);
            configProperty.setOptional(optional);
        } else {
            if (classname != null) {
                try {
                    // The class must extend ConfigurationPropertyImpl, or asSubclass throws an
                    // unwrapped ClassCastException, and it must have a public (String, boolean,
                    // boolean) constructor, which is called with name, deactivated and optional;
                    // isExposedToLCM and isInternal are not passed in this branch.
                    final Class<? extends ConfigurationPropertyImpl> theClass = Class.forName(
                            classname).asSubclass(ConfigurationPropertyImpl.class);
                    final Constructor<? extends ConfigurationPropertyImpl> constr = theClass
                            .getConstructor(String.class, boolean.class, boolean.class);
                    configProperty = constr.newInstance(name, deactivated, optional);
                } catch (final ClassNotFoundException e) {
                    // Each reflection failure is wrapped in a SAXException, so the parse stops
                    // with the cause attached.
                    throw new SAXException(e);
                } catch (final SecurityException e) {
                    throw new SAXException(e);
                } catch (final NoSuchMethodException e) {
                    throw new SAXException(e);
                } catch (final IllegalArgumentException e) {
                    throw new SAXException(e);
                } catch (final InstantiationException e) {
                    throw new SAXException(e);
                } catch (final IllegalAccessException e) {
                    throw new SAXException(e);
                } catch (final InvocationTargetException e) {
                    throw new SAXException(e);
                }
            } else {
                configProperty = new ConfigurationPropertyImpl(name, deactivated, optional,
                        isExposedToLCM, isInternal);
            }
        }
        if (clazz != null) {
            configProperty.setType(clazz);
        }
        // The value attribute is required, because a missing one makes trim throw. A blank value
        // leaves the property's value unset; for example "  " trims to length 0 and is skipped.
        if (value.trim().length() > 0) {
            try {
                // setValue can reject the value with a CheckerException, which aborts the parse as
                // a SAXException.
                configProperty.setValue(value);
            } catch (final CheckerException e) {
                throw new SAXException(e);
            }
        }
    }

    /**
     * Create the current checker from the current property
     * 
     * @param attributes
     * @throws SAXException
     */
    private void createChecker(final Attributes attributes) throws SAXException {
        final String type = attributes.getValue(ATT_TYPE);
        // The type attribute is required, because a missing one throws NullPointerException. For
        // example, type="boolean" matches TYPE_BOOLEAN because case is ignored, but
        // "percentageOrInteger" matches nothing and leaves checker null.
        if (type.equalsIgnoreCase(TYPE_LIST)) {
            checker = new ListPropertyChecker();
        } else if (type.equalsIgnoreCase(TYPE_LIST_OR_EMPTY)) {
            checker = new ListOrEmptyPropertyChecker();
        } else if (type.equalsIgnoreCase(TYPE_REGEX)) {
            // Only the Regex type reads the regex attribute.
            checker = new RegexPropertyChecker(attributes.getValue(ATT_REGEX));
        } else if (type.equalsIgnoreCase(TYPE_DATEFORMAT)) {
            checker = new DateFormatPropertyChecker();
        } else if (type.equalsIgnoreCase(TYPE_BOOLEAN)) {
            checker = new BooleanPropertyChecker();
        } else if (type.equalsIgnoreCase(TYPE_INTEGER)) {
            checker = new IntegerPropertyChecker();
        } else if (type.equalsIgnoreCase(TYPE_INTEGER_OR_EMPTY)) {
            checker = new IntegerOrEmptyChecker();
        } else if (type.equals(TYPE_PERCENTAGE_OR_INTEGER)) {
            checker = new PercentageOrIntegerChecker();
        } else {
            // An unknown type also clears any checker left from a previous CHECKER element.
            checker = null;
        }
    }

    /**
     * Create an exception from e
     * 
     * @param e
     * @return
     */
    protected SAXException createEncapsulatedException(final Exception e) {
        return new SAXException(e);
    }

    /**
     * For each property and each of its activators, looks up the property the activator names and
     * records the outer property as its dependent. For example, if A has an activator naming B,
     * then B gets A as a dependent. Every named property must exist in the creator, since a null
     * lookup throws NullPointerException.
     */
    void addDepenedencyInformation() {
        for (ConfigurationProperty cp : config.getConfigurationProperties()) {
            for (ActivatorReference ar : cp.getActivators()) {
                final String propName = ar.getPropertyName();
                ((ConfigurationPropertyImpl) config.getConfigurationProperty(propName))
                        .addDependent(cp);
            }
        }
    }
}
