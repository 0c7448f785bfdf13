package com.torvevia.datafederator.sourcedefiner.definers.xml;

import com.torvevia.datafederator.sourcedefiner.CheckerException;
import com.torvevia.datafederator.sourcedefiner.Configuration;

/**
 * Represents the technical parameters necessary to connect to an XML file.
 * 
 * Class Diagram : com.torvevia.datafederator.sourcedefiner.definers.xml.XMLConfiguration
 * 
 */
public interface XMLConfiguration extends Configuration {
    
    /**
     * Sets the host to connect to.
     * 
     * @param host
     *            the host to connect to.
     */
    public void setHost(String host) throws CheckerException;
    
    /**
     * Sets the port to connect to.
     * 
     * @param port
     *            the port to connect to.
     */
    public void setPort(String port) throws CheckerException;
    
    /**
     * Sets the username used for authentication
     * 
     * @param user
     *            the user to connect as
     */
    public void setUser(String user) throws CheckerException;
    
    /**
     * Sets the password used for authentication
     * 
     * @param password
     *            the password to connect with
     */
    public void setPassword(String password) throws CheckerException;
    
    
    /**
     * Sets the protocol
     * @param protocol
     */
    public void setProtocol(Protocol protocol) throws CheckerException;
    
    /**
     * Sets the location of the XSD schema (in case extern or no schema).
     * @param loc
     */
    public void setXSDLocation(SchemaLocation loc) throws CheckerException;

    
    /**
     * Sets the xml file url.
     * @param url
     */
    public void setXMLURL(String url) throws CheckerException;
    
    
    /**
     * Sets the xml schema file url (if xsmLoc == extern)
     * @param url
     */
    public void setXSDURL(String url) throws CheckerException;
    
    /**
     * Set the mode of generation (normalized or not normalized)
     * @param genMode the Generation Mode
     */
    public void setGenerationMode(GenerationMode genMode) throws CheckerException;
    
    
    /**
     * Gets the host to connect to.
     * 
     * @return the host to connect to.
     */
    public String getHost();
    
    
    
    /**
     * Gets the port to connect to.
     * 
     * @return the port to connect to.
     */
    public String getPort();
    
    /**
     * Gets the username used for authentication
     * 
     * @return the user used for authentication
     */
    public String getUser();
    
    /**
     * Gets the password used for authentication
     * 
     * @return the password used for authentication
     */
    public String getPassword();
    
    /**
     * Gets the protocol (ftp, http, smb) used to reach the xml file
     * 
     * @return the xml file protocol 
     */
    public Protocol getProtocol();
    
    /**
     * Gets the location of XML Schema (auto or extern)
     * @return
     */    
    public SchemaLocation getXMLSchemaLocation();
    
    /**
     * Gets the complete location of the XML file.
     * @return
     */
    public String getXMLURL();
    
    /**
     * Gets the complete location of the XML Schema file
     * @return
     */
    public String getXMLSchemaURL();
    
    
    /**
     * Gets the generation mode (normalized, not normalized)
     * @return
     */
    public GenerationMode getGenerationMode();
    
    /**
     * Returns the data encoding
     * @return the data encoding
     */
    public String getDataEncoding();
    
    /**
     * Sets the data encoding
     * @param dataEncoding the data encoding
     */
    public void setDataEncoding(String dataEncoding) throws CheckerException;
}
