package com.torvevia.datafederator.common;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This class represents a Data Federator component.
 * It contains tools and constants to provide localized messages.
 */
public class Component implements Comparable<Component>
{
	private static final String MESSAGES_RESOURCE_PREFIX = "messages_";
	private static final String CODES_RESOURCE_PREFIX = "codes_";
    private static final String INSTALL_RESOURCE_PREFIX = "install_";
	private static final String RESOURCE = ".resource.";
	private static final String VENDORCODE_PREFIX = "error.";
	private static final String SQLSTATE_PREFIX = "state.";

    private String componentName;
    private String messagesResourceName;
	private String codesResourceName;
    private String installParamsResourceName;

    /**
     * Constructor of the component.
     * @param componentPackage represents the <code>Package</code> of the component
     * @param componentName represents the name of the component, should be a variation of the package name
     */
    public Component(Package componentPackage, String componentName) {
        this.componentName = componentName;
        // For package p and name "x" this gives "p.resource.messages_x"; the codes and install
        // bundles follow the same pattern.
        this.messagesResourceName = componentPackage.getName() + RESOURCE + MESSAGES_RESOURCE_PREFIX + componentName;
		this.codesResourceName    = componentPackage.getName() + RESOURCE + CODES_RESOURCE_PREFIX    + componentName;
        this.installParamsResourceName = componentPackage.getName() + RESOURCE + INSTALL_RESOURCE_PREFIX + componentName;
    }

    /**
     * Returns the name of the component.
     * @return The name of the component.
     */
    public String getName() {
        return componentName;
    }

    /**
     * Returns the messages <code>ResourceBundle</code> of the component.
     * @param locale the locale of the messages bundle
     * @return A <code>ResourceBundle</code> object with messages of the component in the specified locale.
     */
    public ResourceBundle getMessagesBundle(Locale locale) {
        // Throws MissingResourceException when no bundle with this name exists; MessageHelper
        // relies on catching it.
        return ResourceBundle.getBundle(messagesResourceName, locale);
    }

    /**
     * Returns the codes <code>ResourceBundle</code> of the component.
     * @return A <code>ResourceBundle</code> object with codes of the component.
     */
    public ResourceBundle getCodesBundle() {
        return ResourceBundle.getBundle(codesResourceName);
    }

    /**
     * Returns the installation <code>ResourceBundle</code> of the component.
     * @return A <code>ResourceBundle</code> object with installation parameters of the component.
     */
    public ResourceBundle getInstallBundle() {
        return ResourceBundle.getBundle(installParamsResourceName);
    }

	/**
     * Returns the key of the vendor code of the specified message.
	 * @param messageKey The key of the message.
	 * @return The key of the vendor code of the message.
	 */
    public String getVendorCodeKey(String messageKey) {
		// For key "foo" this gives "error.foo", the key looked up in the codes bundle.
		return VENDORCODE_PREFIX + messageKey;
	}

	/**
     * Returns the key of the SQL state of the specified message.
	 * @param messageKey The key of the message.
	 * @return The key of the SQL state of the message.
	 */
    public String getSQLStateKey(String messageKey) {
		// For key "foo" this gives "state.foo", looked up in the same codes bundle as the vendor
		// code.
		return SQLSTATE_PREFIX + messageKey;
	}

    /**
     * Indicates whether some object is "equal to" this one.
     * A component is equal to an other if and only if its name is equal to the name of the other
     * @param obj the reference object with which to compare.
     * @return <code>true</code> if this component is the same as the Component argument; <code>false</code> otherwise. 
     */
    @Override
    public boolean equals(Object obj) {
        // Equality, hashCode and compareTo all use only the name, so two components from different
        // packages with the same name are equal.
        if (!(obj instanceof Component)) {
            return false;
        }
        Component otherComponent = (Component) obj;
        return componentName.equals(otherComponent.componentName);
    }

    /**
     * Returns a hash code value for the object.
     * This method is supported for the benefit of hashtables such as those provided by java.util.Hashtable.
     * @return A hash code value for this object.
     */
    @Override
    public int hashCode() {
        return componentName.hashCode();
    }

    /**
     * Compares two components lexicographically.
     * The comparison is based on the component name of each string.
     * @param otherComponent the Component to be compared.
     * @return the value 0 if the argument Component is equal to this Component;
     *         a value less than 0 if this Component is lexicographically less than the Component argument
     *         or a value greater than 0 if this Component is lexicographically greater than the Component argument. 
     */
    @Override
    public int compareTo(Component otherComponent) {
        return componentName.compareTo(otherComponent.componentName);
    }

    /**
     * Returns a string representation of the object.
     * @return A string representation of the object.
     */
    @Override
    public String toString() {
        return componentName;
    }
}
