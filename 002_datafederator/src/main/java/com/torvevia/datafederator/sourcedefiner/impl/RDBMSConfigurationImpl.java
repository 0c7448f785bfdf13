/*
 * Base for relational-source configurations that loads its property set from a fixed XML resource
 * and exposes typed accessors over it. Construction fills the properties through the creator
 * service. Each getter and setter then reads or writes one named property through the inherited
 * getPropertyValue and setPropertyValue, and the setters can reject values with a
 * CheckerException. The authentication mode is stored as its enum constant name, and table types
 * go through a dedicated property object.
 */
package com.torvevia.datafederator.sourcedefiner.impl;

import com.torvevia.datafederator.sourcedefiner.AuthenticationMode;
import com.torvevia.datafederator.sourcedefiner.CheckerException;
import com.torvevia.datafederator.sourcedefiner.RDBMSConfiguration;
import com.torvevia.datafederator.sourcedefiner.TableType;
import com.torvevia.datafederator.sourcedefiner.TableTypesConfigurationProperty;

/**
 * Abstract configuration for all RDBMS definers
 **/

public abstract class RDBMSConfigurationImpl extends ConfigurationImpl
        implements
            RDBMSConfiguration {
    /**
     * Resource path handed to the creator service; the property names below must match the names
     * it defines.
     */
    private static final String XML_CONF_FILE = "com/torvevia/datafederator/sourcedefiner/definers/rdbms/source.xml";
    private static final String PROPERTY_AUTHENTICATION_MODE = "authenticationMode";
    private static final String PROPERTY_LOGIN_DOMAIN = "loginDomain";
    private static final String PROPERTY_USER = "user";
    private static final String PROPERTY_PASSWORD = "password";
    private static final String PROPERTY_TABLE_TYPES = "tableTypes";

    /**
     * Constructor
     */
    protected RDBMSConfigurationImpl() {
        super();
        // Properties are loaded here so that every accessor works as soon as construction ends.
        // Because the call runs inside the constructor, an override in a subclass executes before
        // that subclass's own field initializers.
        initConfigurationProperties();
    }

    /**
     * Method used to initialize the properties of the configuration
     */
    @Override
    protected void initConfigurationProperties() {
        // A new service is created for each load and fills this configuration directly.
        final ConfigurationPropertyCreatorService creator = new ConfigurationPropertyCreatorServiceImpl();
        creator
                .createConfigurationPropertiesFromXML(XML_CONF_FILE, this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.sourcedefiner.RDBMSConfiguration#getTableTypes()
     */
    @Override
    public TableType[] getTableTypes() {
        return getTableTypesConfigurationProperty().getTableTypes();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.torvevia.datafederator.sourcedefiner.RDBMSConfiguration#setTabletypes(com.torvevia
     * .datafederator.sourcedefiner.TableType[])
     */
    @Override
    public void setTabletypes(final TableType[] types) throws CheckerException {
        getTableTypesConfigurationProperty().setTableTypes(types);
    }

    /**
     * @return the tableTypesConfigurationProperty
     */
    private TableTypesConfigurationProperty getTableTypesConfigurationProperty() {
        // The property registered as tableTypes must implement TableTypesConfigurationProperty, or
        // the cast throws ClassCastException; if no such property exists, the callers get a
        // NullPointerException.
        return (TableTypesConfigurationProperty) getConfigurationProperty(PROPERTY_TABLE_TYPES);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.torvevia.datafederator.sourcedefiner.RDBMSConfiguration#getAuthenticationMode()
     */
    @Override
    public AuthenticationMode getAuthenticationMode() {
        // Converts the stored string back to the constant with exactly that name, which is the
        // form setAuthenticationMode writes. A stored value that names no constant throws
        // IllegalArgumentException, and a null value throws NullPointerException.
        return Enum.valueOf(AuthenticationMode.class, super
                .getPropertyValue(PROPERTY_AUTHENTICATION_MODE));
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.torvevia.datafederator.sourcedefiner.RDBMSConfiguration#getLoginDomain()
     */
    @Override
    public String getLoginDomain() {
        return super.getPropertyValue(PROPERTY_LOGIN_DOMAIN);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.sourcedefiner.RDBMSConfiguration#getUser()
     */
    @Override
    public String getUser() {
        return super.getPropertyValue(PROPERTY_USER);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.torvevia.datafederator.sourcedefiner.RDBMSConfiguration#setAuthenticationMode
     * (com.torvevia.datafederator.sourcedefiner.AuthenticationMode)
     */
    @Override
    public void setAuthenticationMode(final AuthenticationMode authMode) throws CheckerException {
        // Stores name() rather than toString(), so that getAuthenticationMode can map the value
        // back with Enum.valueOf; a null mode throws NullPointerException.
        super.setPropertyValue(PROPERTY_AUTHENTICATION_MODE, authMode.name());
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.torvevia.datafederator.sourcedefiner.RDBMSConfiguration#setLoginDomain(java
     * .lang.String)
     */
    @Override
    public void setLoginDomain(final String domain) throws CheckerException {
        super.setPropertyValue(PROPERTY_LOGIN_DOMAIN, domain);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.torvevia.datafederator.sourcedefiner.RDBMSConfiguration#setPassword(java
     * .lang.String)
     */
    @Override
    public void setPassword(final String password) throws CheckerException {
        super.setPropertyValue(PROPERTY_PASSWORD, password);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.torvevia.datafederator.sourcedefiner.RDBMSConfiguration#setUser(java.lang
     * .String)
     */
    @Override
    public void setUser(final String user) throws CheckerException {
        super.setPropertyValue(PROPERTY_USER, user);
    }
}
