/*
 * Holds the connection settings of a connection-server-based source: network layer, database,
 * connect string and parameter string. The constructor loads the property definitions from the
 * source.xml resource. After that, each getter or setter reads or writes one property by its key,
 * so the four key constants must match the property names declared in that resource. Setters
 * delegate to setPropertyValue, which can reject a value with a CheckerException.
 */
package com.torvevia.datafederator.sourcedefiner.definers.csbased.impl;

import com.torvevia.datafederator.sourcedefiner.CheckerException;
import com.torvevia.datafederator.sourcedefiner.definers.csbased.CSBasedConfiguration;
import com.torvevia.datafederator.sourcedefiner.impl.ConfigurationImpl;
import com.torvevia.datafederator.sourcedefiner.impl.ConfigurationPropertyCreatorService;
import com.torvevia.datafederator.sourcedefiner.impl.ConfigurationPropertyCreatorServiceImpl;

public class CSBasedConfigurationImpl extends ConfigurationImpl implements CSBasedConfiguration {
    
    // location of the XML Configuration file for connection server based sources
    private static final String XML_CONF_FILE = "com/torvevia/datafederator/sourcedefiner/definers/csbased/source.xml"; //$NON-NLS-1$

    private static final String CONNECT_STRING = "connectString"; //$NON-NLS-1$

    private static final String PARAM_STRING = "paramString"; //$NON-NLS-1$

    private static final String DATABASE = "database"; //$NON-NLS-1$

    private static final String NETWORKLAYER = "networkLayer"; //$NON-NLS-1$

    CSBasedConfigurationImpl() {
        initConfigurationProperties();
    }

    @Override
    protected void initConfigurationProperties() {
        ConfigurationPropertyCreatorService creator = new ConfigurationPropertyCreatorServiceImpl();
        // The properties are registered on this object itself. The getters below depend on this
        // having run, which the constructor ensures.
        creator.createConfigurationPropertiesFromXML(XML_CONF_FILE, this);

    }

    public String getConnectString() {
        return getConfigurationProperty(CONNECT_STRING).getValue();
    }

    public String getDatabase() {
        return getConfigurationProperty(DATABASE).getValue();
    }

    public String getNetworkLayer() {
        return getConfigurationProperty(NETWORKLAYER).getValue();
    }

    public String getParamString() {
        return getConfigurationProperty(PARAM_STRING).getValue();
    }

    public void setConnectString(String connectString) throws CheckerException {
        setPropertyValue(CONNECT_STRING, connectString);
    }

    public void setDatabase(String database) throws CheckerException {
        setPropertyValue(DATABASE, database);
    }

    public void setNetworkLayer(String networkLayer) throws CheckerException {
        setPropertyValue(NETWORKLAYER, networkLayer);
    }

    public void setParamString(String paramString) throws CheckerException {
        setPropertyValue(PARAM_STRING, paramString);
    }
}
