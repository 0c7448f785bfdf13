/*
 * Holds the connection and parsing settings of an XML source as named configuration properties,
 * whose definitions are loaded from the source.xml resource during construction. Each getter reads
 * a property's string value by key, and the enum getters turn that text back into a constant with
 * Enum.valueOf. Each enum setter stores the constant's name(), so values written through the
 * setters read back unchanged. Every setter goes through the inherited setPropertyValue, which
 * declares CheckerException.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.impl;

import com.torvevia.datafederator.sourcedefiner.CheckerException;
import com.torvevia.datafederator.sourcedefiner.definers.xml.GenerationMode;
import com.torvevia.datafederator.sourcedefiner.definers.xml.Protocol;
import com.torvevia.datafederator.sourcedefiner.definers.xml.SchemaLocation;
import com.torvevia.datafederator.sourcedefiner.definers.xml.XMLConfiguration;
import com.torvevia.datafederator.sourcedefiner.impl.ConfigurationImpl;
import com.torvevia.datafederator.sourcedefiner.impl.ConfigurationPropertyCreatorService;
import com.torvevia.datafederator.sourcedefiner.impl.ConfigurationPropertyCreatorServiceImpl;

public class XMLConfigurationImpl extends ConfigurationImpl implements XMLConfiguration {
    
    /**
     * Resource path of the file that defines the available properties; the creator service reads
     * it in initConfigurationProperties.
     */
    private static final String XML_CONF_FILE = "com/torvevia/datafederator/sourcedefiner/definers/xml/source.xml";
    
    /**
     * Property keys shared by the getters and setters below; a getter and its setter see the same
     * value only because they use the same key.
     */
    private static final String HOST = "host";
    private static final String PORT = "port";
    private static final String USER = "username";
    private static final String PASSWORD = "password";
    private static final String PROTOCOL = "protocol";
    private static final String XML_SCHEMA_LOCATION = "xmlSchemaLocation";
    private static final String XML_URL = "xmlUrl";
    private static final String XML_SCHEMA_URL = "xmlSchemaUrl";
    private static final String GENERATION_MODE = "generationMode";
    private static final String DATA_ENCODING = "dataEncoding";
        
    /**
     * Package-private, so instances are made within this package; the properties are created here,
     * before any getter or setter can run.
     */
    XMLConfigurationImpl() {
        this.initConfigurationProperties();
    }
    
    protected void initConfigurationProperties() {
        ConfigurationPropertyCreatorService creator = new ConfigurationPropertyCreatorServiceImpl();
        creator.createConfigurationPropertiesFromXML(XML_CONF_FILE, this);
    }
    
    public GenerationMode getGenerationMode() {
        // Enum.valueOf needs the stored text to match a constant name exactly, e.g. "normalized"
        // or "notNormalized"; any other text throws IllegalArgumentException, and null throws
        // NullPointerException.
        return Enum.<GenerationMode> valueOf(GenerationMode.class, this.getConfigurationProperty(GENERATION_MODE).getValue());
    }

    public String getHost() {
        return this.getConfigurationProperty(HOST).getValue();
    }

    public String getPassword() {
        return this.getConfigurationProperty(PASSWORD).getValue();
    }

    public String getPort() {
        return this.getConfigurationProperty(PORT).getValue();
    }

    public Protocol getProtocol() {
        // Same parsing rule as getGenerationMode: the stored text must be ftp, http or smb.
        return Enum.<Protocol>valueOf(Protocol.class, this.getConfigurationProperty(PROTOCOL).getValue());
    }

    public String getUser() {
        return this.getConfigurationProperty(USER).getValue();
    }

    public SchemaLocation getXMLSchemaLocation() {
        return Enum.<SchemaLocation>valueOf(SchemaLocation.class, this.getConfigurationProperty(XML_SCHEMA_LOCATION).getValue());
    }

    public String getXMLSchemaURL() {
        return this.getConfigurationProperty(XML_SCHEMA_URL).getValue();
    }

    public String getXMLURL() {
        return this.getConfigurationProperty(XML_URL).getValue();
    }

    public void setGenerationMode(GenerationMode genMode) throws CheckerException {
        // Stores the constant's name so getGenerationMode can parse it back; a null mode throws
        // NullPointerException before anything is stored.
        this.setPropertyValue(GENERATION_MODE, genMode.name());
        
    }

    public void setHost(String host) throws CheckerException {
        this.setPropertyValue(HOST, host);        
    }

    public void setPassword(String password) throws CheckerException {
        this.setPropertyValue(PASSWORD, password);        
    }

    public void setPort(String port) throws CheckerException {
        this.setPropertyValue(PORT, port);
    }

    public void setProtocol(Protocol protocol) throws CheckerException {
        this.setPropertyValue(PROTOCOL, protocol.name());
    }

    public void setUser(String user) throws CheckerException {
        this.setPropertyValue(USER, user);
    }

    /**
     * The name differs from the getter getXMLSchemaLocation, but both use the XML_SCHEMA_LOCATION
     * key.
     */
    public void setXSDLocation(SchemaLocation schemaLocation)
            throws CheckerException {
        this.setPropertyValue(XML_SCHEMA_LOCATION, schemaLocation.name());
    }
    
    public void setXSDURL(String url) throws CheckerException {
        // Pairs with getXMLSchemaURL through the XML_SCHEMA_URL key.
        this.setPropertyValue(XML_SCHEMA_URL, url);       
    }
    
    public void setXMLURL(String url) throws CheckerException {
        this.setPropertyValue(XML_URL, url);
    }

    public String getDataEncoding() {
        return this.getConfigurationProperty(DATA_ENCODING).getValue();
    }

    public void setDataEncoding(String dataEncoding) throws CheckerException {
        this.setPropertyValue(DATA_ENCODING, dataEncoding);
    }
    
    

}
