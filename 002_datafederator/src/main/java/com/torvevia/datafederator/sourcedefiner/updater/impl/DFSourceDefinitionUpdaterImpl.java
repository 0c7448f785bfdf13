package com.torvevia.datafederator.sourcedefiner.updater.impl;

import com.torvevia.datafederator.sourcedefiner.CheckerException;
import com.torvevia.datafederator.sourcedefiner.ConfigurationProperty;
import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefiner;
import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefinerException;
import com.torvevia.datafederator.sourcedefiner.SimpleConfigurationProperty;
import com.torvevia.datafederator.sourcedefiner.SourceDefinerTypeException;
import com.torvevia.datafederator.sourcedefiner.SourceDefinitionLoaderSingleton;
import com.torvevia.datafederator.sourcedefiner.UpdatableConfigurationProperty;
import com.torvevia.datafederator.sourcedefiner.connection.QueryServerConnectionFactory;
import com.torvevia.datafederator.sourcedefiner.definers.csbased.CSBasedConfiguration;
import com.torvevia.datafederator.sourcedefiner.definers.csbased.CSBasedSourceDefinerFactory;
import com.torvevia.datafederator.sourcedefiner.impl.ConfigurationImpl;
import com.torvevia.datafederator.sourcedefiner.impl.ConfigurationPropertyImpl;
import com.torvevia.datafederator.sourcedefiner.updater.ConfigurationPropertyException;
import com.torvevia.datafederator.sourcedefiner.updater.DFSourceDefinitionUpdater;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Implementation of the DFSourceDefinitionUpdater interface
 */
public class DFSourceDefinitionUpdaterImpl implements DFSourceDefinitionUpdater {

    /** Datafederator definer */
    private DataFederatorSourceDefiner definer;

    /** Connector name. */
    private String connectorName = null;

    /**
     * Inits this object with a native DF source definition.
     * 
     * @param sourceDefinition
     *            the source definition
     * @param connectorName
     *            the connector name
     * @param queryServerConnectionFactory
     *            the query server connection factory
     * @throws SourceDefinerTypeException
     *             when the source definition type is not supported
     */
    public void initializeFromDFNativeDefinition(final InputStream sourceDefinition, final String connectorName,
            final QueryServerConnectionFactory queryServerConnectionFactory) throws SourceDefinerTypeException {

        // Use the source definition loader to create the source definer of the
        // correct type and import the given source definition
        this.definer = SourceDefinitionLoaderSingleton.getSourceDefinitionLoader()
                .createAndOpenDefinerFromDefinition(sourceDefinition, queryServerConnectionFactory);

        // connectorName is stored only after the loader succeeds, so a failed load leaves the
        // previous name together with the previous definer.
        this.connectorName = connectorName;
    }

    /**
     * Inits this object with a Connection Server definition.
     * 
     * @param networkLayer
     *            the CS network layer name
     * @param database
     *            the target database
     * @param connectionString
     *            the connection string
     * @param paramString
     *            the CS parameter string
     * @param connectorName
     *            the connector name
     * @param queryServerConnectionFactory
     *            the query server connection factory
     * @throws DataFederatorSourceDefinerException
     *             when the configuration could not be opened
     */
    public void initializeFromCSDefinition(final String networkLayer, final String database,
            final String connectionString, final String paramString, final String connectorName,
            final QueryServerConnectionFactory queryServerConnectionFactory) throws DataFederatorSourceDefinerException {

        // The CS-based definer is created empty and opened before its configuration is read,
        // because the configuration it returns is then filled in place.
        this.definer = CSBasedSourceDefinerFactory.getInstance().createSourceDefiner();
        this.definer.open(queryServerConnectionFactory);

        // Set the right networkLayer and database. Assign connection parameters
        CSBasedConfiguration config = (CSBasedConfiguration)this.definer.getConfiguration();
        // These four setters write straight into the definer's own configuration object, so no
        // separate save step follows.
        config.setNetworkLayer(networkLayer);
        config.setDatabase(database);
        config.setParamString(paramString);
        config.setConnectString(connectionString);

        this.connectorName = connectorName;
    }

    /**
     * This method returns the configuration properties that don't appear in
     * the passed pValues parameter
     * 
     * @param pValues
     *            the properties that do not need to be displayed
     * @return the properties
     */
    public UpdatableConfigurationProperty[] getPropertiesToConfigure(final Properties pValues) {

        // With no definer this throws NullPointerException; the aspect makes sure a definer is set
        // before this runs.
        ConfigurationProperty[] allProperties = this.definer.getConfiguration().getConfigurationProperties();
        List properties = new ArrayList();

        for (ConfigurationProperty configurationProperty : allProperties) {
            String propertyName = configurationProperty.getName();
            boolean isDeactivated = configurationProperty.isDeactivated();

            // get only the properties that are NOT in pValues, NOT deactivated
            // and exposed to LCM
            boolean addProperty = true;
            // The && binds tighter than ||, so a null pValues just skips the name filter;
            // deactivated or non-LCM properties are still left out. Every property is assumed to
            // be a ConfigurationPropertyImpl.
            if ((pValues != null) && pValues.containsKey(propertyName) || isDeactivated
                    || !((ConfigurationPropertyImpl)configurationProperty).isExposedToLCM()) {

                addProperty = false;
            }

            if (addProperty) {
                properties.add(configurationProperty);
            }
        }

        // Each kept property is cast to UpdatableConfigurationProperty when the array is filled; a
        // property that is not one raises ArrayStoreException.
        return (UpdatableConfigurationProperty[])properties.toArray(new UpdatableConfigurationProperty[] {});
    }

    /**
     * This method returns the non-internal configuration properties of the
     * source definition
     * 
     * @return the simple configuration properties
     */
    public SimpleConfigurationProperty[] getSourceDefinitionDetails() {

        // get the properties
        List properties = new ArrayList();
        // Unlike getPropertiesToConfigure, deactivated and non-LCM properties are returned here;
        // only internal ones are dropped.
        ConfigurationProperty[] allProps = definer.getConfiguration().getConfigurationProperties();

        for (ConfigurationProperty configurationProperty : allProps) {

            // exclude the internal properties
            if (!((ConfigurationPropertyImpl)configurationProperty).isInternal()) {
                properties.add(configurationProperty);
            }
        }

        // give them back to the caller as an array
        return (SimpleConfigurationProperty[])properties.toArray(new SimpleConfigurationProperty[] {});
    }

    /**
     * Alter the connector after a change in the source definition
     * 
     * @throws DataFederatorSourceDefinerException
     *             when the alter connector operation is not possible
     */
    public void alterConnectorConfiguration() throws DataFederatorSourceDefinerException {
        // Uses the name given at initialization; it may be null if the initializer got null.
        this.definer.alterdeploy(this.connectorName);
    }

    /**
     * This exports source definition to the given output
     * 
     * @param output
     *            the output
     */
    public void exportDefinition(final OutputStream output) {
        this.definer.exportDefinition(output);
    }

    /**
     * Set the property values with the given values
     * 
     * @param properties
     *            the values to be set
     * @throws CheckerException
     *             when the new values are not correct
     * @throws ConfigurationPropertyException
     *             when a given property does not exist or is not updatable
     */
    public void setProperties(final Properties properties) throws CheckerException, ConfigurationPropertyException {

        // The cast ties setProperties to ConfigurationImpl, which offers lookup and value setting
        // by name.
        ConfigurationImpl config = (ConfigurationImpl)this.definer.getConfiguration();
        Properties actualValues = new Properties();

        // For each property of the given Properties, if it can be updated,
        // store in the actualValues object the actual value to rollback in case
        // of exception
        Iterator iter = properties.keySet().iterator();
        // The first pass checks every key before any value is changed, so an unknown or non-LCM
        // key leaves the configuration untouched. Keys must be Strings or the cast fails.
        while (iter.hasNext()) {
            String keyName = (String)iter.next();

            // If the property doesn't exist or cannot be updated => exception
            ConfigurationProperty property = config.getConfigurationProperty(keyName);
            // Throws at the first unknown key; earlier keys have only been read so far.
            if (property == null) {
                throw ConfigurationPropertyException.createConfigurationPropertyDoesNotExist(keyName);
            }
            if (!((ConfigurationPropertyImpl)property).isExposedToLCM()) {
                throw ConfigurationPropertyException.createConfigurationPropertyNotUpdatable(keyName);
            }

            // If property exists and can be updated => add to actual values
            actualValues.setProperty(keyName, property.getValue());
        }

        // The second pass may fail partway on a CheckerException, leaving some keys new and some
        // old; the catch writes back all saved values.
        try {

            // set the properties
            iter = properties.keySet().iterator();
            while (iter.hasNext()) {
                String keyName = (String)iter.next();
                String value = properties.getProperty(keyName);
                config.setPropertyValue(keyName, value);
            }

        } catch (CheckerException e) {

            // roll back the previous values
            iter = actualValues.keySet().iterator();
            while (iter.hasNext()) {
                String keyName = (String)iter.next();
                String value = actualValues.getProperty(keyName);
                // The old values are written back with the same checked setter; a CheckerException
                // raised here ends the rollback early and hides the original exception.
                config.setPropertyValue(keyName, value);
            }

            // throw the original exception
            throw e;
        }
    }

    /**
     * Gets the source definer.
     * 
     * @return the source definer
     */
    DataFederatorSourceDefiner getSourceDefiner() {
        return this.definer;
    }
}
